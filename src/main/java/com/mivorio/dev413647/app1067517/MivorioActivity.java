package com.mivorio.dev413647.app1067517;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base of the podcast screens. onCreate sets the screen's layout through the setContentView() hook
 * and, when the screen has a toolbar, makes R.id.toolbar its action bar, with the Up arrow when the
 * screen's parent is reachable. The analytics hooks are declared for the screens and feed no
 * service.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent (its parentActivityName in the manifest) is one of the
     * classes that the activity names in getParentClassNamesArray().
     */
    public static class ReachabilityChecker {
        public ReachabilityChecker() {
        }

        public boolean isReachable(Activity activity, String flavor) {
            String parent = NavUtils.getParentActivityName(activity);
            if (parent == null || !(activity instanceof MivorioActivity)) {
                return false;
            }
            if (parent.startsWith(".")) {
                parent = activity.getPackageName() + parent;
            }
            String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
            return classNames != null && Arrays.asList(classNames).contains(parent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /** Sets the screen's layout; onCreate calls it before the toolbar is looked up. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /** Called when ads are loaded late; the ad stand-in never does, so there is nothing to do here. */
    public void onDelayedAdLoad() {
    }

    /** Called with a toolbar colour swatch; the app computes none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The screens' onCreateOptionsMenu ends here once they have inflated their menu; show tells
     * whether the menu is displayed.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * Tells that a live stream's status page came back as a web page: the page's title (else the
     * episode's) and its logo address, a button that shows the track info anyway and, when the
     * options ask for it, one that ignores the page. The options' callback gets the button.
     */
    void showBadHtmlDialog(final BadHtmlDialogOptions options) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (options.callback != null) {
                    options.callback.onDialogClicked(which);
                }
            }
        };
        String title = options.title != null && options.title.length() > 0 ? options.title
                : options.item != null ? options.item.title : null;
        String message = getString(R.string.bad_html_message);
        if (options.logo != null && options.logo.length() > 0) {
            message += "\n" + options.logo;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.bad_html_show_info, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (options.task != null) {
                            options.task.cancel(true);
                        }
                    }
                });
        if (options.ignoreButton) {
            builder.setNegativeButton(R.string.bad_html_ignore, listener);
        }
        builder.show();
    }
}
