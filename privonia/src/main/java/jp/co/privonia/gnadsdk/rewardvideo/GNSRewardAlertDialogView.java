/*
 * Builds an alert-style overlay entirely in code. It has a half-transparent dark backdrop with a
 * centred white rounded card, and the card holds a title, a message, a filled positive button at
 * the bottom right and a borderless negative button to its left. The card size comes from the
 * smaller screen dimension, so it stays the same in either orientation. Callers fill in the text
 * and callbacks through the setters. The view acts as the click listener for both buttons and
 * dispatches to the stored callback by comparing view IDs.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import jp.co.privonia.gnadsdk.common.GNUtil;

public class GNSRewardAlertDialogView extends RelativeLayout implements View.OnClickListener {
    /**
     * Callback without arguments, one for each button.
     */
    public interface GNSRewardAlertDialogViewOnClickListener {
        void onClick();
    }

    private GNSRewardAlertDialogViewOnClickListener mPositiveVideoButtonListener;
    private GNSRewardAlertDialogViewOnClickListener mNegativeButtonListener;
    private RelativeLayout mContentViewLayout;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private Button mPositiveButton;
    private Button mNegativeButton;
    /**
     * The shorter side of the whole display in pixels, taken from the system resources rather than
     * the window.
     */
    private double screenWidth;

    /**
     * Each constructor builds the full layout. The API 17 floor comes from View.generateViewId in
     * initViewIds.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public GNSRewardAlertDialogView(Context context) {
        super(context);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public GNSRewardAlertDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public GNSRewardAlertDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GNSRewardAlertDialogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Creates the children and gives each a unique ID before any layout rule is written, because
     * the RelativeLayout rules in initViews refer to these IDs.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initViewIds() {
        mContentViewLayout = new RelativeLayout(getContext());
        mContentViewLayout.setId(View.generateViewId());
        mTitleTextView = new TextView(getContext());
        mTitleTextView.setId(View.generateViewId());
        mPositiveButton = new Button(getContext());
        mPositiveButton.setId(View.generateViewId());
        mMessageTextView = new TextView(getContext());
        mMessageTextView.setId(View.generateViewId());
        mNegativeButton = new Button(getContext());
        mNegativeButton.setId(View.generateViewId());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void initViews() {
        // Using the minimum makes the card size independent of orientation. For example, a
        // 1080x1920 display gives 1080 in both portrait and landscape.
        screenWidth = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        initViewIds();

        // Alpha 0x80 dims whatever lies behind the dialog to about half.
        setBackgroundColor(Color.parseColor("#80000000"));

        mContentViewLayout.setPadding(GNUtil.convertDpToPxInt(10, getContext()), GNUtil.convertDpToPxInt(10, getContext()), GNUtil.convertDpToPxInt(10, getContext()), GNUtil.convertDpToPxInt(10, getContext()));
        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(GNUtil.convertDpToPxInt(5, getContext()));
        gradientDrawable.setColor(Color.parseColor("#FFFFFF"));
        mContentViewLayout.setBackground(gradientDrawable);
        addView(mContentViewLayout);

        // The card is 80% by 50% of the shorter side. For 1080 that gives 864x540 px, centred in
        // this view.
        LayoutParams params = new LayoutParams((int)(screenWidth * 0.8), (int)(screenWidth * 0.5));
        params.addRule(CENTER_IN_PARENT);
        mContentViewLayout.setLayoutParams(params);

        mContentViewLayout.addView(mTitleTextView);

        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mTitleTextView.setTextColor(Color.parseColor("#4A83F2"));

        // These are RelativeLayout.LayoutParams, which fit the children because the card is itself
        // a RelativeLayout.
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        mTitleTextView.setLayoutParams(params);

        mContentViewLayout.addView(mMessageTextView);

        mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mMessageTextView.setTextColor(Color.parseColor("#919191"));

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(BELOW, mTitleTextView.getId());
        params.addRule(ALIGN_PARENT_LEFT);
        // Places the message between the title and the positive button. The rule can name the
        // button before the button is added, because its ID was already assigned and rules are
        // only resolved at layout time.
        params.addRule(ABOVE, mPositiveButton.getId());
        mMessageTextView.setLayoutParams(params);

        mPositiveButton.setOnClickListener(this);
        mPositiveButton.setTextColor(ContextCompat.getColor(this.getContext(), android.R.color.white));
        // Padding is horizontal only, so the button keeps its default height.
        mPositiveButton.setPadding(GNUtil.convertDpToPxInt(10, getContext()), 0, GNUtil.convertDpToPxInt(10, getContext()), 0);
        mPositiveButton.setAllCaps(false);
        final GradientDrawable positiveButtonGradientDrawable = new GradientDrawable();
        positiveButtonGradientDrawable.setCornerRadius(GNUtil.convertDpToPxInt(5, getContext()));
        positiveButtonGradientDrawable.setColor(Color.parseColor("#4A83F2"));
        mPositiveButton.setBackground(positiveButtonGradientDrawable);
        mContentViewLayout.addView(mPositiveButton);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        mPositiveButton.setLayoutParams(params);

        mNegativeButton.setOnClickListener(this);
        // A transparent background makes the negative button appear as plain bold text.
        mNegativeButton.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        mNegativeButton.setTextColor(Color.parseColor("#4A83F2"));
        mNegativeButton.setTypeface(Typeface.DEFAULT_BOLD);
        mNegativeButton.setAllCaps(false);
        mContentViewLayout.addView(mNegativeButton);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Anchoring to the left of the positive button keeps both buttons on the bottom row,
        // sorted from right to left.
        params.addRule(LEFT_OF, mPositiveButton.getId());
        params.addRule(ALIGN_PARENT_BOTTOM);
        mNegativeButton.setLayoutParams(params);
    }

    /**
     * The null checks guard the text setters. Each setter only updates a view created during
     * construction.
     */
    public void setTitle(String title) {
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    public void setMessage(String message) {
        if (mMessageTextView != null) {
            mMessageTextView.setText(message);
        }
    }

    /**
     * The callback is replaced on every call, and the label is applied to the button created in
     * initViews.
     */
    public void setPositiveButton(String label, GNSRewardAlertDialogViewOnClickListener listener) {
        mPositiveVideoButtonListener = listener;
        if (mPositiveButton != null) {
            mPositiveButton.setText(label);
        }
    }

    public void setNegativeButton(String label, GNSRewardAlertDialogViewOnClickListener listener) {
        mNegativeButtonListener = listener;
        if (mNegativeButton != null) {
            mNegativeButton.setText(label);
        }
    }

    /**
     * Chooses the callback by matching the clicked view's ID. The callback is called directly, so
     * setPositiveButton or setNegativeButton must have supplied one before the matching button is
     * clicked.
     */
    public void onClick(View v) {
        if (v.getId() == mPositiveButton.getId()) {
            mPositiveVideoButtonListener.onClick();
        } else if (v.getId() == mNegativeButton.getId()) {
            mNegativeButtonListener.onClick();
        }
    }
}
