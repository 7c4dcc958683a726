/*
 * Drives an activity's shared title bar. The Activity constructor inflates common_title_view and
 * adds it to the activity's common_title view, not to this instance, and that view must already be
 * in the content view. The instance then works as a handle over the inflated views: title text,
 * back area, divider, a row of menu icons keyed by id, and a search field. showSearch and
 * hideSearch switch the search area and soft keyboard on and off, and text changes go to the
 * current SearchListener.
 */
package com.dalrorio.pm.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrorio.pm.R;

import java.util.HashMap;

public class PmTitleView extends LinearLayout {
    Activity activity;
    TextView titleText;
    LinearLayout menuView;
    /**
     * Created on the first addMenuButton call; it maps each menu id to its icon, so a repeated id
     * replaces the old icon.
     */
    HashMap<Integer, View> menuButtons;
    RelativeLayout backLayout;
    /**
     * Found in the activity's layout; the inflated bar is added to it, and visibility and height
     * calls are passed to it.
     */
    PmTitleView commonTitle;
    ImageView backIcon;
    /**
     * Left padding, in pixels, applied to the back area when the back icon is hidden.
     */
    int titleMarginLeft;
    View titleBg;
    /**
     * The default back handler reads this at click time, so setting it after this(activity) in the
     * two-argument constructor still takes effect.
     */
    private boolean noFinishOnBack;
    ImageView titleDivider;
    View searchArea;
    View searchBack;
    /**
     * Non-null only between showSearch and the end of hideSearch.
     */
    private SearchListener searchListener;
    EditText searchText;
    private boolean searching;

    public interface SearchListener {
        void onSearchTextChanged(String text);
        void onSearchCancel();
    }

    public void setTitileDividerVisibility(final int visibility) {
        titleDivider.setVisibility(visibility);
    }

    public void setTitleDividerRes(final int resId) {
        titleDivider.setImageResource(resId);
    }

    public PmTitleView(final Activity activity) {
        super(activity);
        this.activity = activity;
        // The activity's content view must contain common_title; otherwise this is null and
        // addView below throws a NullPointerException.
        commonTitle = (PmTitleView) activity.findViewById(R.id.common_title);
        setOrientation(LinearLayout.HORIZONTAL);
        View v = LayoutInflater.from(activity).inflate(R.layout.common_title_view, null);
        titleText = (TextView) v.findViewById(R.id.title_text_view);
        titleDivider = (ImageView) v.findViewById(R.id.title_divider);
        menuView = (LinearLayout) v.findViewById(R.id.menu_view);
        backLayout = (RelativeLayout) v.findViewById(R.id.lay_title_back);
        backIcon = (ImageView) v.findViewById(R.id.title_img_icon);
        titleBg = v.findViewById(R.id.title_bg);
        searchArea = v.findViewById(R.id.search_area);
        searchBack = v.findViewById(R.id.search_back);
        searchText = (EditText) v.findViewById(R.id.search_text);
        backLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // By default, back finishes the activity; setBackClicklintener replaces this
                // listener entirely, including the noFinishOnBack check.
                if (!noFinishOnBack) {
                    activity.finish();
                }
            }
        });
        searchBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (searching) {
                    hideSearch();
                }
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                if (searchListener != null) {
                    // Passes the whole current text after each edit, including the empty string
                    // that hideSearch writes.
                    searchListener.onSearchTextChanged(editable.toString());
                }
            }
        });
        titleMarginLeft = activity.getResources().getDimensionPixelOffset(R.dimen.title_margin_left);
        commonTitle.addView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public PmTitleView(Activity activity, final boolean noFinishOnBack) {
        this(activity);
        this.noFinishOnBack = noFinishOnBack;
    }

    public void setTitleViewVisibility(int visibility) {
        commonTitle.setVisibility(visibility);
    }

    public int getLayoutHeight() {
        return commonTitle.getHeight();
    }

    /**
     * Used for XML inflation. None of the child views are looked up here, so methods that touch
     * them throw a NullPointerException on an instance built this way.
     */
    public PmTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitleBackVisable(final boolean show) {
        if (show) {
            backIcon.setVisibility(View.VISIBLE);
        } else {
            backIcon.setVisibility(View.GONE);
            // Hiding the icon pads the back area by titleMarginLeft; showing it again does not
            // reset that padding.
            backLayout.setPadding(titleMarginLeft, 0, 0, 0);
        }
    }

    public void setTitle(final String title) {
        if (title != null) {
            titleText.setText(title);
        }
    }

    public void setTitleBackGround(final int resId) {
        if (backLayout != null) {
            backLayout.setBackgroundResource(resId);
        }
    }

    public void setTitle(final int titleId) {
        // Ids of zero or below are ignored and the current title is kept.
        if (titleId > 0) {
            titleText.setText(titleId);
        }
    }

    public void setBackClicklintener(final View.OnClickListener listener) {
        backLayout.setOnClickListener(listener);
    }

    public void addMenuButton(final int menuId, final int iconId, final OnClickListener listener) {
        if (menuButtons == null) {
            menuButtons = new HashMap<Integer, View>();
        }
        // An existing button with the same id is removed from both the row and the map before the
        // new one is added.
        if (menuButtons.containsKey(menuId)) {
            menuView.removeView(menuButtons.get(menuId));
            menuButtons.remove(menuId);
        }
        ImageView menu = new ImageView(activity);
        if (menu != null) {
            menu.setImageResource(iconId);
            menu.setOnClickListener(listener);
            menu.setBackgroundResource(R.drawable.title_button_bg);
            // The padding is 15 raw pixels on each side and is not scaled for screen density.
            menu.setPadding(15, 0, 15, 0);
            // Index 0 puts the newest button first in the row.
            menuView.addView(menu, 0, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            menuButtons.put(menuId, menu);
        }

    }

    public void setMenuVisibility(final int visibility) {
        menuView.setVisibility(visibility);
    }

    public void setBgResource(final int color) {
        // The same resource is applied to the bar background and the back area, so the two match.
        titleBg.setBackgroundResource(color);
        backLayout.setBackgroundResource(color);
    }

    public void showSearch(final SearchListener listener) {
        searchListener = listener;
        searching = true;
        searchArea.setVisibility(View.VISIBLE);
        // Focus is requested first, and the keyboard is then shown for whichever view inside the
        // area holds focus.
        searchArea.requestFocus();
        showKeyboard(searchArea);
    }

    public void hideSearch() {
        // The listener hears the cancel before the text is cleared. Clearing the text still
        // reaches it as an empty text change, and only after that is the listener dropped.
        if (searchListener != null) {
            searchListener.onSearchCancel();
        }
        searchText.setText("");
        searchArea.setVisibility(View.GONE);
        hideKeyboard(searchArea);
        searchListener = null;
        searching = false;
    }

    public boolean isSearching() {
        return searching;
    }

    private void showKeyboard(final View view) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any exception is printed and ignored, leaving the search area shown without a
            // keyboard.
            imm.showSoftInput(view.findFocus(), InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard(final View view) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes the keyboard using the search area's window token; failures are printed and
            // ignored.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
