// Stand-in for Play Games' GamesClient: where sign-in popups would show.
package M2;

import android.view.View;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class e_2 {
    private View popupView;

    e_2() {
    }

    public Task<Void> f(View view) {
        popupView = view;
        return Tasks.forResult(null);
    }
}
