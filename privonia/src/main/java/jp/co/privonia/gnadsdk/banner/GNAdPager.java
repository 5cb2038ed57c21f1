/*
 * Rotates banner ads inside a ViewSwitcher using two reusable GNAdWebView slots, so one banner
 * stays on screen while the other slot loads the next. renderAd picks the slot and setCurrentItem
 * loads it and marks a switch in progress. Once setSwitchViewTimer is called, switchNextView swaps
 * the loaded slot in, releases the previous banner and flips the slot index. A repeating Timer
 * posts refreshAd to the main thread every loopCycle milliseconds, and refreshAd asks the GNAdView
 * for a new ad. tryNextBannerLoad handles empty banners by falling back through the list or
 * re-requesting, and bAdSwitching, isPaused and canRotation gate all of these paths.
 */
package jp.co.privonia.gnadsdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNUtil;

class GNAdPager extends ViewSwitcher implements GNAdPagerListener {

    private enum AnimType {
        Pre,
        Post,
        None
    }

    private static final String TAG = "GNAdPager";
    private final GNAdLogger log;
    /**
     * Two view slots indexed 0 and 1. setCurrentItem creates each one on first use and then reuses
     * it, and clearAdView sets them back to null.
     */
    private GNAdWebView pager[];
    private final GNAdSize size;
    private final GNAdWebView.GNAdWebViewEventListener listener;
    private final GNAdView adView;
    private ArrayList<GNBanner> banners;
    /**
     * The slot the next render loads into. It flips 0→1→0 after each completed switch.
     */
    private int nextBannerIndex = 0;
    /**
     * The slot last handed to setCurrentItem. switchNextView, addPrepareView and stopLoadingAd all
     * act on this slot.
     */
    private int loadingBannerIndex = 0;
    /**
     * Holds the outgoing view only during switchNextView, so it can be released after the new view
     * is shown.
     */
    private GNAdWebView prevBannerView = null;
    private GNAdWebView curBannerView = null;
    private boolean canRotation = true;

    /**
     * Rotation interval in milliseconds, used as both the first delay and the period of the loop
     * timer. It starts at 30,000 ms (30 s) until a banner's cycle replaces it.
     */
    private int loopCycle = 30 * 1000;

    private boolean isPaused = false;
    private Timer timer = null;
    private Timer timerSwitch = null;

    /**
     * Set while a slot is loading. renderAd and refreshAd do nothing until switchNextView or
     * tryNextBannerLoad clears it.
     */
    private boolean bAdSwitching = false;
    private ImageView debugImageView = null;
    private boolean mIsLoopStarted = false;
    /**
     * True until the first switch. While it is true, setCurrentItem attaches and shows the slot at
     * once, and setSwitchViewTimer switches directly instead of through a timer.
     */
    private boolean bFirstBannerShow = true;

    /**
     * The view currently parked in adView.prepareView, remembered so removePrepareView can detach
     * it.
     */
    private GNAdWebView pagerPrepare = null;
    private boolean mIsInView;
    /**
     * Counts consecutive mediation-invalid re-requests. tryNextBannerLoad caps it at five, and
     * each switchNextView resets it.
     */
    private int nMediationContinueLoadErrors = 0;

    public GNAdView getAdView() {
        return adView;
    }

    /**
     * Runs on the Timer's background thread, so it only posts the switch to the main looper, where
     * views may be touched.
     */
    private class SwitchTask extends TimerTask {

        @Override
        public void run() {
            handlerSwitch.post(switcher);
        }
    }

    private class Switcher implements Runnable {
        @Override
        public void run() {
            switchNextView();
        }
    }

    private Switcher switcher = new Switcher();
    private final Handler handlerSwitch = new Handler(Looper.getMainLooper());

    /**
     * Runs on the Timer's background thread and posts the refresh to the main looper.
     */
    private class LoopTask extends TimerTask {

        @Override
        public void run() {
            handler.post(refresher);
        }
    }

    private class AdRefresher implements Runnable {
        @Override
        public void run() {
            if (refreshAd()) {
                log.i(TAG, "Banner automatically refreshing.");
            }
        }
    }

    private AdRefresher refresher = new AdRefresher();
    private final Handler handler = new Handler(Looper.getMainLooper());

    GNAdPager(Context context, GNAdLogger log, GNAdWebView.GNAdWebViewEventListener listener, GNAdSize size, GNAdView view) {
        super(context);
        this.log = log;
        this.listener = listener;
        this.size = size;
        this.adView = view;
        this.pager = new GNAdWebView[2];
    }

    protected void addBanner(GNBanner banner) {
        if (banners == null) {
            banners = new ArrayList<GNBanner>();
        }
        banners.add(banner);
    }

    /**
     * バナーの切り替えを許可/禁止する
     * @param canRotation true=許可, false=禁止
     */
    protected void setCanRotation(boolean canRotation) {
        this.canRotation = canRotation;
    }

    /**
     * Returning true when the first child is not a web view intercepts the touch, so it never
     * reaches the children.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // 表示されている広告のviewでイベント取得を行う
        if (getChildAt(0) instanceof GNAdWebView) {
            return ((GNAdWebView) getChildAt(0)).onInterceptTouchEvent(event);
        }
        return true;
    }

    protected void renderAd(BannerRenderCallback callback) {
        if (banners != null && banners.size() > 0) {
            renderAd(banners, callback);
        }
    }

    /**
     * Ignored while a switch is in progress, so a second render cannot reuse the slot still
     * loading. A cycle of 0 or less turns rotation off and forgets the cycle. A positive cycle
     * restarts the timer when it differs from the current one, so also after rotation was off.
     */
    protected void renderAd(ArrayList<GNBanner> banners, BannerRenderCallback callback) {
        if (bAdSwitching) {
            return;
        }
        // The rotation cycle is read from the first banner only.
        GNBanner banner = banners.get(0);
        int cycle = banner.cycle;
        if (cycle > 0) {
            canRotation = true;
            if (loopCycle != cycle) {
                loopCycle = cycle;
                startLoop();
            }
        } else {
            canRotation = false;
            loopCycle = 0;
            stopLoop();
        }
        this.banners = banners;
        // Loads into the idle slot, so the banner on screen keeps showing until switchNextView
        // swaps the two.
        setCurrentItem(nextBannerIndex, AnimType.None, callback);
    }

    protected boolean isLoaded() {
        return this.banners != null;
    }

    protected void onReceiveAd() {
        if (this.adView != null) {
            this.adView.onReceiveAd();
        }
    }

    protected void onFaildToReceiveAd() {
        if (this.adView != null) {
            this.adView.onFaildToReceiveAd();
        }
    }

    protected void switchNextView() {
        // A banner being shown ends any run of mediation re-requests.
        nMediationContinueLoadErrors = 0;

        log.i(TAG, "switchNextView loading index: " + loadingBannerIndex);

        // Drops any pending delayed switch so this swap runs only once.
        if (timerSwitch != null) {
            timerSwitch.cancel();
            timerSwitch.purge();
        }

        // A view can have only one parent, so the loading slot must leave prepareView before the
        // addView below.
        removePrepareView();

        // 画面へのviewの追加が完了しているかチェック
        int viewCount = getChildCount();
        // Adds the loading slot to the switcher unless it is already one of its children.
        if (viewCount < 2) {
            boolean bAddView = false;

            for (int i = 0; i < viewCount; i++) {
                if (pager[loadingBannerIndex] != null) {
                    if (pager[loadingBannerIndex].equals(getChildAt(i))) {
                        bAddView = true;
                        break;
                    }
                }
            }

            if (!bAddView && pager[loadingBannerIndex] != null) {
                try {
                    addView(pager[loadingBannerIndex]);
                } catch (Exception e) {
                    log.w(TAG, "switchNextView:" + e.toString());
                }
            }
        }

        if (curBannerView != null) {
            prevBannerView = curBannerView;
        }

        // With the old view at index 0 and the new one after it, showNext displays the new view
        // and removeViewAt(0) then drops the old one.
        showNext();

        // 最近読み込んだバナーを記録する
        if (pager[loadingBannerIndex] != null) {
            pager[loadingBannerIndex].setShowedFlag(true);
            pager[loadingBannerIndex].setLoadedFlag(true);
            curBannerView = pager[loadingBannerIndex];
        }

        if (getChildCount() > 1) {
            removeViewAt(0);
        }

        // The outgoing banner's MRAID and mediation content are released only after the new banner
        // is on screen.
        if (prevBannerView != null) {
            prevBannerView.closeMraid();
            prevBannerView.clearMediationAdView();
            prevBannerView = null;
        }
        // 次回に使うバナービューの位置をセット
        nextBannerIndex = (++nextBannerIndex) % 2;
        bAdSwitching = false;
    }

    /**
     * Parks the loading slot in the GNAdView's prepareView instead of the switcher, unless the
     * slot already has a parent. pager[loadingBannerIndex] must be non-null here, because
     * getParent is called on it before any null check.
     */
    protected void addPrepareView() {
        log.i(TAG, "addPrepareView " + loadingBannerIndex);

        if (timerSwitch != null) {
            timerSwitch.cancel();
            timerSwitch.purge();
        }

        boolean bAddView = false;
        removePrepareView();

        // 画面へのviewの追加が完了しているかチェック
        if (pager[loadingBannerIndex].getParent() != null) {
            bAddView = true;
        } else {
            // Prepare viewに貼られているかチェック
            int viewCount = adView.prepareView.getChildCount();
            for (int i = 0; i < viewCount; i++) {
                if (pager[loadingBannerIndex] != null) {
                    if (pager[loadingBannerIndex].equals(adView.prepareView.getChildAt(i))) {
                        bAddView = true;
                        break;
                    }
                }
            }
        }
        if (!bAddView && pager[loadingBannerIndex] != null) {
            try {
                adView.prepareView.addView(pager[loadingBannerIndex]);
            } catch (Exception e) {
                log.w(TAG, "addPrepareView:" + e.toString());
            }
        }
        pagerPrepare = pager[loadingBannerIndex];
    }

    protected void removePrepareView() {
        // prepareビューに残っているものを削除しておく
        if (pagerPrepare != null) {
            try {
                adView.prepareView.removeView(pagerPrepare);
            } catch (Exception e) {
                // 削除失敗は無視する
            }
            pagerPrepare = null;
        }
    }

    protected void tryNextBannerLoad(boolean iadInvalid) {
        // Cleared first so the renderAd below is not ignored by its in-progress check.
        bAdSwitching = false;
        if (isPaused) {
            return;
        }
        // With a fallback banner left, drops the failed first banner and renders the next. Setting
        // mIsLoopStarted means a later failure on the last banner does not trigger a fresh
        // request.
        if (banners.size() > 1) {
            mIsLoopStarted = true;
            banners.remove(0);
            log.i(TAG, "EMPTY Banner. Try Next banners: " + banners.size());
            renderAd(banners, null);
        } else if (!mIsLoopStarted) {
            log.i(TAG, "EMPTY Banner. re-request.");
            mIsLoopStarted = true;
            banners = null;
            adView.executeStartAdLoop(true);
        } else if (iadInvalid) {
            if (nMediationContinueLoadErrors < 5) {
                ++nMediationContinueLoadErrors;
                log.i(TAG, "EMPTY Banner. iadInvalid. re-request.");
                adView.executeStartAdLoop(true);
            }
        } else {
            // Otherwise it waits for the next rotation tick and reports the failure to the
            // GNAdView.
            log.i(TAG, "EMPTY Banner. Banner rotation mode.");
            startLoop();
            this.onFaildToReceiveAd();
        }
    }

    /**
     * The first banner switches synchronously. Later banners go through a zero-delay Timer whose
     * task posts switchNextView to the main looper.
     */
    public void setSwitchViewTimer() {
        adView.setLoaderAdTagRequestURL(false);
        if (bFirstBannerShow) {
            bFirstBannerShow = false;
            switchNextView();
        } else {
            if (timerSwitch != null) {
                timerSwitch.cancel();
                timerSwitch.purge();
            }

            // A cancelled Timer cannot be rescheduled, so a new one is created each time.
            timerSwitch = new Timer(false);
            timerSwitch.schedule(new SwitchTask(), 0);
        }
    }

    /**
     * Returns true only when a new load was started. Before it asks the GNAdView, it stops the
     * in-flight load, any pending switch, and the view-tree listeners of both slots.
     */
    protected boolean refreshAd() {
        if (!canRotation) {
            return false;
        }
        if (isPaused) {
            return false;
        }
        if (bAdSwitching) {
            return false;
        }
        if (GNUtil.isConnected(getContext())) {
            stopLoadingAd();
            for (int i = 0; i < 2; i++) {
                if (pager[i] != null) {
                    pager[i].removeViewTreeObserverListener();
                }
            }

            adView.startLoadNewAd();
            return true;
        }
        return false;
    }

    protected void setLoopCycle(int cycle) {
        this.loopCycle = cycle;
    }

    private void onPauseMediationAd() {
        for (int i = 0; i < 2; i++) {
            if (pager[i] != null) {
                pager[i].onPauseMediationAd();
            }
        }
    }

    private void onResumeMediationAd() {
        for (int i = 0; i < 2; i++) {
            if (pager[i] != null) {
                pager[i].onResumeMediationAd();
            }
        }
    }

    /**
     * The refresh timer runs only while rotation is allowed, but view-tree listeners and mediation
     * resume either way.
     */
    protected void startLoop() {
        if (canRotation) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = new Timer(false);
            // Timer.schedule rejects a non-positive period, so loopCycle must be above zero
            // whenever canRotation is true.
            timer.schedule(new LoopTask(), loopCycle, loopCycle);
        }
        for (int i = 0; i < 2; i++) {
            if (pager[i] != null) {
                pager[i].setViewTreeObserverListener();
            }
        }
        onResumeMediationAd();
    }

    /**
     * The cancelled timer stays referenced but inert; startLoop replaces it.
     */
    protected void stopLoop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        onPauseMediationAd();

        for (int i = 0; i < 2; i++) {
            if (pager[i] != null) {
                pager[i].removeViewTreeObserverListener();
            }
        }
    }

    /**
     * Stops only the slot being loaded and any pending switch; the displayed slot keeps running.
     */
    protected void stopLoadingAd() {
        if (pager[loadingBannerIndex] != null) {
            pager[loadingBannerIndex].stopLoading();
        }
        if (timerSwitch != null) {
            timerSwitch.cancel();
            timerSwitch.purge();
        }
    }

    /**
     * While paused, refreshAd and tryNextBannerLoad return without acting, though the timers keep
     * firing.
     */
    protected void setPause(boolean flag) {
        this.isPaused = flag;
    }

    /**
     * Reports only the pause flag; rotation turned off through canRotation is not reflected here.
     */
    protected boolean isLoopDisabled() {
        return this.isPaused;
    }

    public void setLoopStarted(boolean flag) {
        this.mIsLoopStarted = flag;
    }

    /**
     * Returns false and changes nothing on an empty list. Otherwise bAdSwitching stays set until
     * switchNextView or tryNextBannerLoad clears it.
     */
    private boolean setCurrentItem(int index, AnimType animType, BannerRenderCallback callback) {
        if (banners.size() > 0) {
            bAdSwitching = true;
            log.i(TAG, "showCurrentBanner index: " + index);
            GNBanner banner = banners.get(0);
            // If the current view reports mediation as invalid for this banner's subtype and
            // another banner exists, that banner is skipped.
            if (curBannerView != null && curBannerView.isMediationAdInvalidedWithSubType(banner.getTagSubtype())) {
                if (banners.size() > 1) {
                    banners.remove(0);
                    banner = banners.get(0);
                }
            }
            loadingBannerIndex = index;
            if (pager[index] == null) {
                pager[index] = new GNAdWebView(getContext(), log, size, banner, listener, this);
                pager[index].index = index;
            } else {
                pager[index].setBanner(banner);
            }

            // The order matters: init resets the view, mediation info is applied, and only then
            // does loading start.
            pager[index].init();
            pager[index].setMediationInfo(banner);
            pager[index].loadData();

            // Only the first banner is attached and shown here, and the callback fires only in
            // this path.
            if (bFirstBannerShow) {
                if (pager[index].getParent() == null) {
                    try {
                        addView(pager[index]);
                        if (callback != null) {
                            callback.onBannerRendered(banner);
                        }
                    } catch (Exception e) {
                        log.w(TAG, "setCurrentItem:" + e.toString());
                    }
                    showNext();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public void setDebugImageView(ImageView view) {
        this.debugImageView = view;
    }

    public ImageView getDebugImageView() {
        return this.debugImageView;
    }

    /**
     * Detaches both slots from whichever parent holds them, whether the switcher or prepareView,
     * and releases their content. Nulling the slots makes setCurrentItem build fresh views next
     * time.
     */
    public void clearAdView() {
        stopLoop();
        stopLoadingAd();
        for (int i = 0; i < 2; i++) {
            if (pager[i] != null) {
                pager[i].stopLoading();
                ViewGroup parent = (ViewGroup) pager[i].getParent();
                if (parent != null) {
                    parent.removeView(pager[i]);
                }
                pager[i].clearWebView();
                pager[i].clearMediationAdView();
                pager[i] = null;
            }
        }
        prevBannerView = null;
        curBannerView = null;
    }

    /**
     * mIsInView is stored only when the current view accepts the status, so onMraidCheckComplete
     * later replays the last accepted value.
     */
    public Boolean notifyInViewStatus(Boolean isInView) {
        if (curBannerView != null && curBannerView.notifyInViewStatus(isInView)) {
            mIsInView = isInView;
            return true;
        }

        return false;
    }

    public void refreshWebView() {
        for (int i = 0; i < 2; i++) {
            if (pager[i] != null) {
                pager[i].removeViewTreeObserverListener();
            }
        }
    }

    @Override
    public void onMraidCheckComplete() {
        // Sends the stored in-view status to both slots, not only the one on screen.
        for (int i = 0; i < 2; i++) {
            if (pager[i] != null) {
                pager[i].notifyInViewStatus(mIsInView);
            }
        }
    }
}
