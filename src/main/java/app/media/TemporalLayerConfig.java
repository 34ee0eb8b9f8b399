/*
 * Carries two immutable media metadata values, a capture frame rate and an SVC temporal layer
 * count, as a Parcelable Metadata.Entry. writeToParcel writes the float and then the int, and the
 * private parcel constructor used by CREATOR reads them back in that order. Format, details and
 * byte output are delegated to EntryDefaults, while equals and hashCode use both fields.
 */
package app.media;

import android.os.Parcel;
import android.os.Parcelable;

import mediacommon.EntryDefaults;
import mediacommon.Format;
import mediacommon.MediaDetails;
import mediacommon.Metadata;

import numbers.FloatHashes;

public final class TemporalLayerConfig implements Metadata.Entry {
    /**
     * Used by Parcel to rebuild entries through the private constructor.
     */
    public static final Parcelable.Creator<TemporalLayerConfig> CREATOR = new Creator() {
        @Override
        public TemporalLayerConfig createFromParcel(Parcel parcel) {
            return new TemporalLayerConfig(parcel);
        }

        @Override
        public TemporalLayerConfig[] newArray(int size) {
            return new TemporalLayerConfig[size];
        }
    };
    public final float captureFrameRate;
    public final int svcTemporalLayerCount;

    private TemporalLayerConfig(Parcel parcel) {
        this.captureFrameRate = parcel.readFloat();
        this.svcTemporalLayerCount = parcel.readInt();
    }

    @Override
    public Format getFormat() {
        return EntryDefaults.format(this);
    }

    @Override
    public int describeContents() {
        // Zero because the entry holds only a float and an int, and no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || TemporalLayerConfig.class != obj.getClass()) {
            return false;
        }
        TemporalLayerConfig temporalLayerConfig = (TemporalLayerConfig) obj;
        return this.captureFrameRate == temporalLayerConfig.captureFrameRate && this.svcTemporalLayerCount == temporalLayerConfig.svcTemporalLayerCount;
    }

    @Override
    public int hashCode() {
        // Starts from 527, adds the frame rate hash, multiplies by 31 and adds the layer count;
        // with a frame rate hash h and 2 layers the result is (527 + h) * 31 + 2.
        return (527 + FloatHashes.hash(this.captureFrameRate)) * 31 + this.svcTemporalLayerCount;
    }

    @Override
    public void populate(MediaDetails.Builder builder) {
        EntryDefaults.populate(this, builder);
    }

    @Override
    public String toString() {
        return "smta: captureFrameRate=" + this.captureFrameRate + ", svcTemporalLayerCount=" + this.svcTemporalLayerCount;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the private constructor's read order.
        parcel.writeFloat(this.captureFrameRate);
        parcel.writeInt(this.svcTemporalLayerCount);
    }

    public TemporalLayerConfig(float captureFrameRate, int svcTemporalLayerCount) {
        this.captureFrameRate = captureFrameRate;
        this.svcTemporalLayerCount = svcTemporalLayerCount;
    }

    @Override
    public byte[] getBytes() {
        return EntryDefaults.bytes(this);
    }
}
