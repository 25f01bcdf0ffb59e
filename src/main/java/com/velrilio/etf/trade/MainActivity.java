/*
 * Loads the app's launch page in the Cordova web view and, if loading throws, shows a dialog
 * explaining the failure instead. onCreate may first send the task to the background when the
 * launching intent asks for it. It then calls loadUrl. Any exception is turned into text by
 * getErrorMessage, which walks the cause chain, and placed in the view built by getErrorView. The
 * dialog is kept in a field so onDestroy can dismiss it.
 */
package com.velrilio.etf.trade;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    private static final String DISABLED_WEB_VIEW_DEFAULT_MESSAGE = "App requires Android System WebView to be enabled. Please enable it in your device settings to continue using the app.";
    private static final String DISABLED_WEB_VIEW_MESSAGE_KEY = "BrowserDisabledErrorMessage";
    private static final String WEB_VIEW_EXCEPTION_NAME = "MissingWebViewPackageException";

    /**
     * Limits the cause-chain text shown in the dialog; longer text is simply cut at this many
     * characters.
     */
    private static final int MAX_MESSAGE_LENGTH = 300;

    private AlertDialog mErrorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        // A missing extras bundle or an absent flag both mean a normal foreground start.
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false))
        {
            moveTaskToBack(true);
        }

        try
        {
            loadUrl(launchUrl);
        }
        catch (Exception exception)
        {
            // The dialog cannot be cancelled, so its OK button, which finishes the activity, is
            // the only way out.
            mErrorDialog = new AlertDialog.Builder(this).setCancelable(false).setView(getErrorView(exception)).create();
            mErrorDialog.show();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Still null when loading succeeded; dismissing here keeps the dialog window from
        // outliving the destroyed activity.
        if (mErrorDialog != null)
        {
            mErrorDialog.dismiss();
        }
    }

    // Builds the content of the error dialog: the message and an OK button that closes the activity
    private ViewGroup getErrorView(Exception exception)
    {
        // Converts 12dp to pixels, e.g. 36px at density 3.0. The same value is the corner radius,
        // and doubled it is the horizontal padding and the gap under the message.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        float radius = padding;

        RoundRectShape shape = new RoundRectShape(new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, null, null);

        TextView errorMessage = new TextView(this);
        errorMessage.setText(getErrorMessage(exception));
        errorMessage.setTextColor(0xFFFFFFFF);
        errorMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        errorMessage.setPadding(0, 0, 0, padding * 2);

        ShapeDrawable normalDrawable = new ShapeDrawable(shape);
        normalDrawable.getPaint().setColor(0xFFBB8961);

        ShapeDrawable pressedDrawable = new ShapeDrawable(shape);
        pressedDrawable.getPaint().setColor(0x33000000);

        StateListDrawable stateDrawable = new StateListDrawable();
        // Only the pressed state has a drawable, so the translucent dark overlay in the foreground
        // shows only while the button is held.
        stateDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);

        Button button = new Button(this);
        button.setText(android.R.string.ok);
        button.setBackground(normalDrawable);
        button.setForeground(stateDrawable);
        button.setStateListAnimator(null);
        button.setTextColor(0xFFFFFFFF);
        button.setOnClickListener((view) -> finish());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding * 2, padding, padding * 2, padding);
        layout.setBackground(new ColorDrawable(0xFF373737));
        layout.addView(errorMessage);
        layout.addView(button);

        return layout;
    }

    private String getErrorMessage(Exception exception)
    {
        StringBuilder sb = new StringBuilder();

        // The top-level exception's own text is never listed; only its causes are.
        Throwable cause = exception.getCause();

        while (cause != null)
        {
            String message = cause.toString();

            // A missing WebView package anywhere in the chain replaces all collected text with the
            // dedicated hint.
            if (message.contains(WEB_VIEW_EXCEPTION_NAME))
            {
                return getDisableWebViewMessage();
            }
            else if (!sb.toString().contains(message))
            {
                // Appended only when the builder does not already contain the text, so identical
                // repeated causes show once, each as "#" plus the cause text and a newline.
                sb.append("#");
                sb.append(message);
                sb.append("\n");
            }

            cause = cause.getCause();
        }

        if (sb.length() > MAX_MESSAGE_LENGTH)
        {
            sb.setLength(MAX_MESSAGE_LENGTH);
        }

        return sb.toString();
    }

    private String getDisableWebViewMessage()
    {
        // getIdentifier returns 0 when no string resource of that name exists, which selects the
        // built-in English text.
        int resourceId = getResources().getIdentifier(DISABLED_WEB_VIEW_MESSAGE_KEY, "string", getPackageName());

        return resourceId == 0 ? DISABLED_WEB_VIEW_DEFAULT_MESSAGE : getString(resourceId);
    }
}
