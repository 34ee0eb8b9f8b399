/*
 * Shows the privacy policy screen. It inflates the layout, finds its text view, appends a line
 * linking to the full policy, and renders the text as HTML with clickable links. The back key
 * sends the menu action instead of closing the screen directly.
 */
package app.board;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.spider.MainActivity;
import com.karmangames.spider.R;
import com.karmangames.spider.utils.BackHandler;
import com.karmangames.spider.utils.BaseFragment;
import com.karmangames.spider.utils.TextUtil;

import app.ui.UiAction;

public class PolicyFragment extends BaseFragment implements BackHandler {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.policy_fragment, container, false);

        // the text view is the last descendant of the layout
        View textView = v;

        // Descends through the last child at each level until the view is not a ViewGroup; the
        // cast below throws if that view is not a TextView.
        while (textView instanceof ViewGroup) {
            ViewGroup ve = (ViewGroup)textView;
            textView = ve.getChildAt(ve.getChildCount() - 1);
        }

        TextView t = (TextView)textView;
        String text = TextUtil.normalize(t.getText().toString());

        text += "\n\n" + getString(R.string.full_text_format, getString(R.string.privacy_policy), "http://games.example/solitaire-policy.html");

        // Newlines become <br/> because HTML rendering collapses them; API 24 and up use the call
        // that takes FROM_HTML_MODE_LEGACY.
        Spanned html = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(text.replaceAll("\n", "<br/>"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text.replaceAll("\n", "<br/>"));
        t.setText(html);
        // LinkMovementMethod makes the rendered links respond to taps.
        t.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    @Override
    public boolean onBackPressed() {
        MainActivity a = (MainActivity)getActivity();

        if(a != null) a.messenger.send(UiAction.MENU);
        // The back press is always consumed, even when the fragment has no activity.
        return true;
    }
}
