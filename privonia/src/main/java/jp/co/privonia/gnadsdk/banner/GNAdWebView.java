/*
 * Hosts one ad creative inside a FrameLayout: either HTML tag markup loaded into a WebView, or a
 * view supplied by a mediation adapter that is created from a class name. For HTML ads, the end of
 * a page load starts a check that the content is a real banner. The check first scans the dumped
 * HTML for img tags that do not look like tracking beacons and, failing that, scans the pixels of
 * a rendered bitmap. The result goes to the GNAdPager, which switches views, starts its loop or
 * moves on to the next banner. Touches become synthetic tap events, and click navigations go to
 * the listener instead of loading in place. After each page load the code probes for an MRAID
 * object and, if one is found, keeps it informed of layout, scroll and viewability.
 */
package jp.co.privonia.gnadsdk.banner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.privonia.gnadsdk.common.GNAdConstants;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.mraid.GNSMraid;
import jp.co.privonia.gnadsdk.mediation.GNAdCustomEventBanner;
import jp.co.privonia.gnadsdk.mediation.GNAdCustomEventBannerListener;

class GNAdWebView extends FrameLayout implements GNAdCustomEventBannerListener{

    /**
     * Receives the URL a click would open, together with the banner's browser type, so the owner
     * decides where to show it; every navigation that CustomClient intercepts as a click ends here
     * rather than loading inside the ad.
     */
    protected interface GNAdWebViewEventListener {
        /**
         * 広告をクリックして開くWebページが選択されたことを通知します。
         */
        public void onShowWebPage(final GNBrowserType browserType, final String url);
    }

    private static final String TAG = "GNAdWebView";      // log識別用タグ
    private static final String PREFIX_JS_DUMP_HTML = "[DUMP_HTML]";
    /**
     * Run through loadUrl, this script raises an alert whose text is the prefix followed by the
     * page's full outer HTML. GNAdWebChromeClient.onJsAlert recognises the prefix, strips it and
     * passes the rest to onReceiveHtml, so the alert is the channel from page to Java.
     */
    private static final String JS_DUMP_HTML = "javascript:alert(\""+PREFIX_JS_DUMP_HTML
            +"\" + document.documentElement.outerHTML.toString());";

    /**
     * Matches each whole img start tag, attributes included, up to its first '>'.
     */
    private final static Pattern PATTERN_IMG = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * An img tag is classed as a beacon when it matches any of the seven PATTERN_BEACON patterns
     * (zero or one pixel wide, hidden or not displayed) and none of the four _NONE patterns. The
     * _NONE patterns match the same width text preceded by a hyphen, as in max-width: 0px, which
     * also contains width: 0px. Spacing is literal, so width:0px without the space matches none of
     * these.
     */
    private static final Pattern PATTERN_BEACON1 = Pattern.compile( "width: 0px", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_BEACON2 = Pattern.compile( "width=\"0\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_BEACON3 = Pattern.compile( "visibility: hidden", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_BEACON4 = Pattern.compile( "display: none", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_BEACON5 = Pattern.compile( "width:1px", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_BEACON6 = Pattern.compile( "width=\"1\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_BEACON7 = Pattern.compile( "display:none", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_BEACON1_NONE = Pattern.compile("-width: 0px", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_BEACON2_NONE = Pattern.compile("-width=\"0\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_BEACON3_NONE = Pattern.compile("-width:1px", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_BEACON4_NONE = Pattern.compile("-width=\"1\"", Pattern.CASE_INSENSITIVE);

    private WebView webView;
    private final GNAdLogger log;                       // ログ出力用クラス
    private GNBanner banner;
    private final GNAdWebViewEventListener listener;    // Viewのクリックイベントの通知先
    private boolean bClicked = false;               // クリックイベントがあったかフラグ
    /**
     * onLoadResource infers a click only while bEnableHitTest, bLoaded and bVisibility are all
     * true and bClicked is false.
     */
    private boolean bEnableHitTest = false;     // HitTestResultを元に、クリックイベント取得するかフラグ
    private boolean bShowedFlag = false;            // Webviewの表示フラグ
    private boolean bLoaded = false;                // Detectビーコン取得済みか否か
    private boolean bVisibility = true;         // Viewの可視/不可視フラグ
    public int index; // ログのタグに付ける番号

    /**
     * Counts failed pixel checks since the last init(); the second failure gives up on the banner.
     */
    private int bitmapCheckFailedNum = 0;   // bitmapCheck失敗カウント
    /**
     * Set once any img tag in the dumped HTML is not classed as a beacon, and kept until init(),
     * so a later checkBanner in the same cycle passes at once.
     */
    private boolean mIsBanner = false;
    private GNAdPager switchPager;  //表示するバナーViewの切り替えをするPagerへの参照
    /**
     * In mediation mode the tag HTML is loaded into the WebView once per loadData or
     * setMediationInfo, on the first onAdLoaded, so adapter refreshes do not load it again.
     */
    private boolean adtag_used = false; // tagをloadしたか否か

    /**
     * Separates the first onAdLoaded of a mediation request, which reports the ad to the pager,
     * from later refreshes; onAdFailedToLoad uses it to choose between skipping the banner and
     * asking for a retry.
     */
    private boolean mediationAdDidLoaded = false;
    GNAdCustomEventBanner mediationCustomObj = null;
    private GNAdSize adSize;
    private View mediationAdView = null;
    // mediation再試行用
    private boolean mediationAdInvalided = false;
    /**
     * Keeps failures after a successful load from requesting more than one pager reload until
     * onAdLoaded clears it; mediationAdInvalided above records whether the last adapter result was
     * a failure.
     */
    private boolean mediationAdReloading = false;

    /**
     * tag_type decides the load path: 1 sets the YDN user agent, 2 uses mediation, and any other
     * value, 1 too, loads adTag straight into the WebView.
     */
    private int tag_type = 0; // 0:LOGLY, 1:YDN, 2:Mediation
    /**
     * Only read by isMediationAdInvalidedWithSubType.
     */
    private int tag_subtype = 0; // tag_type 2の場合、mediation先種別 0:SDK, 1:Google, 2:FAN, 3:MoPub
    /**
     * Loaded as the page for non-mediation types; in mediation mode the same markup is loaded once
     * beside the adapter's view.
     */
    private String adTag = ""; // 広告タグ(HTML)

    /**
     * Null until the MRAID probe reports an mraid object, and cleared on each page start and by
     * closeMraid; the listeners below and notifyInViewStatus test it before use.
     */
    private GNSMraid mraid; // MRAIDアクセス用
    public static int counter = 0;
    /**
     * The observer the listeners were last added to, kept so they are removed from that same
     * object even if the WebView later returns a different one.
     */
    private ViewTreeObserver viewTreeObserver;
    /**
     * Null until the first page starts; afterwards false while a probe is pending and true once it
     * has answered either way. notifyInViewStatus only tests it against null.
     */
    private Boolean isMraidCheckComplete;

    /**
     * On every layout pass of the tree, resends the default MRAID properties so size and position
     * changes reach the creative.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mraid != null) {
                mraid.notifyAllDefaultMraidProperty();
            }
        }
    };

    /**
     * On every scroll in the tree, sends the WebView's current position to MRAID.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if (mraid != null) {
                mraid.notifyCurrentPosition();
            }
        }
    };

    /**
     * Builds the WebView with JavaScript and DOM storage on, zoom off, a transparent background
     * and a hardware layer, and adds it as the frame's first child. Page events go to
     * CustomClient, alerts and console output to GNAdWebChromeClient. Nothing is loaded until
     * loadData.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public GNAdWebView(final Context context, final GNAdLogger log, final GNAdSize adSize,
            final GNBanner banner, final GNAdWebViewEventListener listener, final GNAdPager switchPager) {
        super(context);
        this.log = log;
        this.adSize = adSize;
        this.banner = banner;
        webView = new WebView(context);
        webView.setWebViewClient(new CustomClient());
        webView.setVerticalScrollBarEnabled(false);
        this.switchPager = switchPager;

        final WebSettings s = webView.getSettings();
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets media in the ad start without a tap; the setting exists only from API 17, so older
        // devices keep the default.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            s.setMediaPlaybackRequiresUserGesture(false);
        }
        addView(webView);
        this.listener = listener;
        // Fully transparent, so a page that has drawn nothing reads as all alpha 0 in bitmapCheck
        // and fails it.
        webView.setBackgroundColor(0x00000000);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebChromeClient(new GNAdWebChromeClient());
    }

    // [DUMP_HTML] || javascriptから呼び出される
    private void onReceiveHtml(String html) {
        // Classifies every img tag in the dumped page through checkImageTag, which may set
        // mIsBanner, then lets checkBanner act on the result. A page with no img tags leaves
        // mIsBanner false and, with detection on, falls through to the pixel check.
        log.i(getTag(),"get banner html.\n" + html);
        Matcher matcher = PATTERN_IMG.matcher(html);
        while (matcher.find()) {
            final String match = matcher.group();
            log.i(getTag(), "matched:" + match);
            checkImageTag(getTag(), match);
        }
        checkBanner();
    }

    // 正規表現で抽出した画像タグを解析して、ビーコンではないか判定
    private void checkImageTag(String TAG, String imageTag) {
        // Example: <img width="1" height="1"> matches PATTERN_BEACON6 and no _NONE pattern, so it
        // is a beacon. <img style="max-width: 0px"> matches PATTERN_BEACON1 but also
        // PATTERN_BEACON1_NONE, so it counts as a banner. A tag with none of these texts is a
        // banner.
        if ((PATTERN_BEACON1.matcher(imageTag).find() || PATTERN_BEACON2.matcher(imageTag).find() ||
                PATTERN_BEACON3.matcher(imageTag).find() || PATTERN_BEACON4.matcher(imageTag).find() ||
                PATTERN_BEACON5.matcher(imageTag).find() || PATTERN_BEACON6.matcher(imageTag).find() ||
                PATTERN_BEACON7.matcher(imageTag).find())
                && !(PATTERN_BEACON1_NONE.matcher(imageTag).find() || PATTERN_BEACON2_NONE.matcher(imageTag).find() ||
                PATTERN_BEACON3_NONE.matcher(imageTag).find() || PATTERN_BEACON4_NONE.matcher(imageTag).find())) {
            log.i(getTag(),"This Image is a Beacon.");
        } else {
            log.i(getTag(),"This Image is a Banner.");
            mIsBanner = true;
        }
    }

    // detectionTypeの設定値に応じて、バナーか否かの判定処理
    private void checkBanner() {
        // Passes at once when detection is off or an img tag has already proved a banner: the
        // pager starts its switch timer and is told an ad arrived. Otherwise a prepare view is
        // added, and the rendered pixels decide through bitmapCheck, which reports to
        // didDetectBitmapBanner or didFailToDetectBitmapBanner.
        if(!banner.isDetectable || mIsBanner) {
            log.i(getTag(),"checkBanner OK.Detectable = " + banner.isDetectable);
            didDetectBanner(); // successだけ通知する
            switchPager.setSwitchViewTimer(); // 広告更新Timer起動
            switchPager.onReceiveAd();
        } else {
            switchPager.addPrepareView();
            //渡したいタイミングでHandlerにpostする
            bitmapCheck();
        }
    }

    // 1秒後にWebViewの描画内容をBitmapにして、単色でないかを確認する。Viewサイズが0ならチェックせずNG
    private void bitmapCheck(){
        // Nothing is scheduled once clearWebView has released the WebView. The delayed task checks
        // again because the WebView can be cleared during the one-second wait.
        if(webView == null) {
            return;
        }
        // A main-looper handler, so drawing and pager calls run on the UI thread; the one-second
        // delay gives the page time to render.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                log.i(getTag(),"BitmapCheck start.");
                if(webView == null) return;
                int size = 0;
                // Both sides must be non-zero: Bitmap.createBitmap rejects a zero width or height,
                // and a zero-size view has nothing to inspect.
                if (webView.getWidth() != size && webView.getHeight() != size) {
                    final Bitmap beforeBMP = getBitmapFromView(webView);
                    displayDebugImageView(beforeBMP);
                    boolean retFlag = false;
                    int px_w = beforeBMP.getWidth();
                    int px_h = beforeBMP.getHeight();
                    // Example: a 320x50 view gives 16000 pixels, read row by row into the array
                    // with stride px_w.
                    int length = px_w * px_h;
                    // 画像の全ピクセル情報を取得
                    int[] pixels = new int[length];
                    beforeBMP.getPixels(pixels, 0, px_w, 0, 0, px_w, px_h);
                    // 透過していないピクセルに最初のピクセルと違う色があったら成功と判定,(全てalpha:0 or 同じ色だと失敗）
                    int fR = 0;
                    int fG = 0;
                    int fB = 0;
                    boolean fSet = false;
                    // The check passes at the first opaque pixel whose colour differs from the first
                    // opaque pixel's; a view that is fully transparent or a single solid colour fails.
                    for (int n = 0; n < length; n++) {
                        int pixel = pixels[n];
                        int a = Color.alpha(pixel);
                        // Pixels with alpha 0 are skipped, so only visible pixels are compared.
                        // The reference colour ignores alpha, so equal RGB at different opacity
                        // counts as the same colour. Example: first opaque pixel white, a later
                        // one black, gives a pass.
                        if (a > 0) {
                            if (!fSet) {
                                fSet = true;
                                fR = Color.red(pixel);
                                fG = Color.green(pixel);
                                fB = Color.blue(pixel);
                            }
                            int r = Color.red(pixel);
                            int g = Color.green(pixel);
                            int b = Color.blue(pixel);
                            if (fR != r || fG != g || fB != b) {
                                retFlag = true;
                                break;
                            }
                        }
                    }
                    if (retFlag) {
                        log.i(getTag(), "BitmapCheck end: OK");
                        // Results are posted rather than called directly, so the pager update runs
                        // as its own main-thread message after this task.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                didDetectBitmapBanner(); //keep alive
                            }
                        });
                    } else {
                        log.i(getTag(), "BitmapCheck end: NG");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                didFailToDetectBitmapBanner(); //dead
                            }
                        });
                    }
                } else {
                    // A zero-size view counts as a failure and takes the same retry path as a
                    // single-colour one.
                    log.w(getTag(),"BitmapCheck end: NG webviewsize=0.");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            didFailToDetectBitmapBanner(); //dead
                        }
                    });
                }
            }
        }, 1000L);
    }

    /**
     * Used on the immediate pass from checkBanner. Unlike didDetectBitmapBanner it neither removes
     * a prepare view nor switches views, because that path added no prepare view.
     */
    private void didDetectBanner() {
        log.i(getTag(),"didDetectBanner");

        switchPager.setLoopStarted(true); //初回読み込みが来た時に、Viewを表示
    }

    /**
     * Completes the pixel path: removes the prepare view that checkBanner added, moves the pager
     * to the next view, starts its loop and reports the ad.
     */
    private void didDetectBitmapBanner() {
        log.i(getTag(),"didDetectBitmapBanner");

        switchPager.removePrepareView();
        switchPager.switchNextView();
        switchPager.setLoopStarted(true); //初回読み込みが来た時に、Viewを表示
        switchPager.onReceiveAd();

    }

    private void didFailToDetectBitmapBanner() {
        // The first failure schedules one more bitmapCheck a second later. The second (count 2)
        // removes the prepare view and asks the pager for the next banner without retry. Only
        // init() resets the count, so without it a later check would give up on its first failure.
        bitmapCheckFailedNum++;
        log.i(getTag(),"didFailToDetectBitmapBanner Num:" + bitmapCheckFailedNum);

        if(bitmapCheckFailedNum<2){
            log.i(getTag(),"BitmapCheck retry");
            if(webView != null){
                bitmapCheck();
            }
        }else{
            switchPager.removePrepareView();
            switchPager.tryNextBannerLoad(false);
        }
    }

    /**
     * Draws the view's current content into a new ARGB_8888 bitmap of the view's size; the caller
     * must make sure width and height are non-zero.
     */
    private static Bitmap getBitmapFromView(final WebView view) {
        final Bitmap b = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(b);
        view.draw(c);
        return b;
    }

    // ログ表示用の shown/hidden 文字列を返す。
    private String getShowStatus() {
        return bShowedFlag ? "shown" : "hidden";
    }

    // 下にある WebView 等に画面のタッチ/クリックイベントを受け渡す
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // クリックイベントを即座に有効にします。
        setEnableHitTest(true);

        // Returning true takes the gesture from the children. In its place the WebView and any
        // mediation view receive a synthesized down and up at the event's coordinates, which they
        // see as a tap. Hit testing is enabled first so onLoadResource can treat the load that the
        // tap starts as a click.
        final float x = event.getX();
        final float y = event.getY();

        // 下にある WebView へ ACTION_DOWN を送る
        MotionEvent sub = MotionEvent.obtain(5L, 0L,
                MotionEvent.ACTION_DOWN, x, y, 0);
        if (webView != null) {
            webView.dispatchTouchEvent(sub);
        }
        if (mediationAdView != null) {
            mediationAdView.dispatchTouchEvent(sub);
        }
        sub.recycle();

        // 下にある WebView へ ACTION_UP を送る
        sub = MotionEvent.obtain(5L, 0L,
                MotionEvent.ACTION_UP, x, y, 0);
        if (webView != null) {
            webView.dispatchTouchEvent(sub);
        }
        if (mediationAdView != null) {
            mediationAdView.dispatchTouchEvent(sub);
        }
        sub.recycle();

        return true;
    }

    // タイムアウト時や再接続時の初期化時の初期化処理
    public void init() {
        // Resets the per-display state before a reload or reconnect: click gating, the shown and
        // loaded flags, and the banner-detection results. The next checkBanner then starts from
        // scratch, and the pixel check gets its retry again.
        setEnableHitTest(false);
        setShowedFlag(false);
        setLoadedFlag(false);
        //バナー判定も初期化 MEMO:クリアと初期化でわける(VIEWED保持と初期化)
        mIsBanner = false;
        bitmapCheckFailedNum = 0;
    }

    // 広告の読み込み処理
    public void loadData() {
        // Chooses the load path from tag_type, which setMediationInfo must set first. YDN gets the
        // platform user agent with a suffix. Mediation creates the adapter class named by the
        // banner and asks it for an ad with this view as listener. Every other type loads adTag as
        // HTML, YDN included.
        log.i(getTag(),"loadData");
        //hitflagを落とす
        setEnableHitTest(false);
        //エラーフラグを落とす
        mediationAdInvalided = false;

        if (tag_type == GNAdConstants.GN_TAG_TYPE_ID_YDN) { // YDNの場合は、UAを設定する
            // When no user agent can be obtained, the WebView keeps its current one and loading
            // still goes on.
            String baseUA = GNUtil.getUA(null);
            if(baseUA == null) {
                // UAの取得に失敗したら、何もしない
            } else {
                if (tag_type == GNAdConstants.GN_TAG_TYPE_ID_YDN) { // SDK YDN
                    if (webView != null) {
                        webView.getSettings().setUserAgentString(baseUA + GNAdConstants.USERAGENT_SUFFIX_FOR_YDN);
                    }
                } else {
                    if (webView != null) {
                        webView.getSettings().setUserAgentString(baseUA);
                    }
                }
                log.i(TAG, "set YDN UserAgent: " + baseUA);
            }
        }
        if (tag_type == GNAdConstants.GN_TAG_TYPE_ID_MEDIATION) { // Mediation
            // Each mediation load resets the once-per-request flags, so the tag HTML is loaded
            // again and the first onAdLoaded again reports to the pager.
            adtag_used = false;
            mediationAdDidLoaded = false;
            log.i(getTag(),"start GNAdCustomEventBanner: classname=" + banner.getMediationClassName());
            // Null when the named class can't be created; the pager is then told to move on
            // without retry.
            mediationCustomObj = (GNAdCustomEventBanner)GNUtil.createClassWithName(banner.getMediationClassName());
            if(mediationCustomObj != null){
                // A js_tag banner carries its adapter's parameter in the tag, a zone answer's banner
                // in external_link_media_id.
                String parameter = banner.getMediationParameter().isEmpty() ? banner.externalLinkMediaId : banner.getMediationParameter();
                // Results come back through this object's listener methods: onAdLoaded,
                // onAdFailedToLoad, onAdOpened, onAdClosed and the rest.
                mediationCustomObj.requestBannerAd(getContext().getApplicationContext(),this,banner.externalLinkId,parameter, adSize,switchPager.getAdView().getRequestExtra());
            }else{
                //pagerにこの広告は使用できない旨を通知する
                switchPager.tryNextBannerLoad(false);
            }
        } else {
            // webviewロード処理
            if (webView != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // Mixed content is allowed from API 21 so that http resources inside the tag
                    // load under the https base URL.
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                // Loading the tag as data with a base URL makes relative URLs in it resolve
                // against that base. Page events then reach CustomClient, starting with
                // onPageStarted.
                webView.loadDataWithBaseURL("https://a-mobile.genieesspv.jp", adTag, "text/html", "UTF-8", null);
                log.i(TAG, "start showAd: " + adTag);
            }
        }
    }

    /**
     * WebViewに対する描画を停止します。
     */
    public void stopLoading() {
        // Also closes the click gate, so a resource load after stopping is not read as a tap.
        if(webView != null) {
            webView.stopLoading();
        }
        // クリック受付を停止
        setEnableHitTest(false);
    }

    public int getCycle() {
        return banner.cycle;
    }

    /**
     * Replaces only the banner; tag_type, tag_subtype and adTag keep the values from the last
     * setMediationInfo call.
     */
    public void setBanner(final GNBanner banner){
        this.banner = banner;
    }

    public void setEnableHitTest(final boolean bEnable) {
        bEnableHitTest = bEnable;
    }

    public void setShowedFlag(final boolean bShowed) {
        bShowedFlag = bShowed;
    }

    public void setLoadedFlag(final boolean bLoaded) {
        this.bLoaded = bLoaded;
    }

    /**
     * Joins TAG, index and the shown/hidden state; for example, index 2 while shown gives
     * GNAdWebView2_shown. Because it overrides View.getTag, it returns this string instead of any
     * object set with setTag.
     */
    @Override
    public String getTag() {
        return TAG + index + "_" + getShowStatus();
    }

    /**
     * Shows the bitmap in the pager's debug image view when the pager has one; otherwise it does
     * nothing.
     */
    public void displayDebugImageView(final Bitmap image) {
        ImageView imageView = switchPager.getDebugImageView();
        if(imageView!=null){
            imageView.setImageBitmap(image);
            log.i(getTag(),"setDebugImageView.");
        }
    }

    private class GNAdWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            // Console output is logged as a warning, then handled by the default implementation.
            log.w(GNAdWebView.TAG,"onConsoleMessage : "+consoleMessage.message() + "[W007]");
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result)
        {
            // Only alerts carrying the dump prefix are consumed: confirm() releases the waiting
            // page and returning true suppresses the dialog. Any other alert is logged and left to
            // the default handling.
            if(message.startsWith(GNAdWebView.PREFIX_JS_DUMP_HTML)) {
                onReceiveHtml(message.substring(PREFIX_JS_DUMP_HTML.length()));
                result.confirm();
                return true;
            }
            log.w(getTag(),"onJSAlert : "+message + "[W008]");
            return super.onJsAlert(view,url,message,result);
        }
    }

    @SuppressWarnings("deprecation")
    private class CustomClient extends WebViewClient {
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is cancelled by returning true. In mediation mode it is simply
            // dropped. Otherwise the MRAID probe's custom-scheme URLs are recognised, and the
            // ready form starts the MRAID bridge. Any other URL is treated as a click and passed
            // to the listener with the banner's browser type.
            log.i(getTag(),"shouldOverrideUrlLoading : "+request.getUrl().toString());
            if (tag_type == GNAdConstants.GN_TAG_TYPE_ID_MEDIATION) {
                return true; // Mediationはリダイレクト無効
            }
            if (request.getUrl().toString().contains(MRAID_OK_CHECK_STRING)) {
                log.i(getTag(), "mraid is ready");
                isMraidCheckComplete = true;
                initMraid();
                return true;
            } else if(request.getUrl().toString().contains(MRAID_NG_CHECK_STRING)) {
                log.i(getTag(), "mraid is nothing");
                isMraidCheckComplete = true;
                return true;
            }
            if (listener != null) {
                // リスナに通知
                bClicked = true;
                listener.onShowWebPage(banner.browserType,request.getUrl().toString());
            }
            return true;
        }
        /**
         * Older-API form that makes the same decisions as the request-based overload, except that
         * initMraid runs before isMraidCheckComplete is set.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.i(getTag(),"shouldOverrideUrlLoading : "+url);
            if (tag_type == GNAdConstants.GN_TAG_TYPE_ID_MEDIATION) {
                return true; // Mediationはリダイレクト無効
            }
            if (url.contains(MRAID_OK_CHECK_STRING)) {
                log.i(getTag(), "mraid is ready");
                initMraid();
                isMraidCheckComplete = true;
                return true;
            } else if(url.contains(MRAID_NG_CHECK_STRING)) {
                log.i(getTag(), "mraid is nothing");
                isMraidCheckComplete = true;
                return true;
            }
            if (listener != null) {
                // リスナに通知
                bClicked = true;
                listener.onShowWebPage(banner.browserType, url);
            }
            return true;
        }
        @Override
        public void onPageFinished(final WebView view, final String url){
            super.onPageFinished(view, url);
            log.i(getTag(),"onPageFinished : "+url);
            // Mediation pages are not checked, because their WebView only carries the tag.
            // Otherwise banner detection starts, either directly when detection is off or through
            // the HTML dump, whose alert arrives later. The MRAID probe then runs in both
            // non-mediation cases.
            if (tag_type == GNAdConstants.GN_TAG_TYPE_ID_MEDIATION) {
                return;
            }
            if(!banner.isDetectable) {
                checkBanner();
            } else {
                // javascriptの[DUMP_HTML]ダイアログでHTMLを受け取り、onReceiveHtml()で画像表示のものを探す
                // これはバナーである、と判定した時点でdidDetectBanner()が呼ばれます
                view.loadUrl(JS_DUMP_HTML);
            }
            checkMraid(); // MRAID存在確認
        }
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            log.i(getTag(),"onPageStarted : "+url);
            // 前回のMRAID情報をクリア
            mraid = null;
            isMraidCheckComplete = false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The error code and description are read only from API 23, and the URL only from API
            // 21. The error is logged, not reported to the pager.
            String error_message = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                error_message += ": " + error.getErrorCode() + " : " + error.getDescription();
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                error_message += " : " + request.getUrl().toString();
            }
            log.w(getTag(), "onReceivedError : " + error_message + "[W005]");
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Pre-API-23 form; it only logs the error.
            super.onReceivedError(view, errorCode, description, failingUrl);
            String errorMessage = "onReceivedError : " + errorCode + " : " + description + " : " + failingUrl;
            log.w(getTag(),errorMessage + "[W005]");
        }

        /**
         * Infers a click from resource loads. When the view is visible, no click is in progress,
         * onInterceptTouchEvent has enabled hit testing and the loaded flag is set, a hit test of
         * image anchor or unknown type counts as a tap. Loading then stops and the resource URL
         * goes to the listener. Hit testing is switched off after the first load examined,
         * whatever its type, so only one load per touch is examined.
         */
        public void onLoadResource(final WebView view, final String url){
            log.i(getTag(),"onLoadResource : "+url);
            if (tag_type == GNAdConstants.GN_TAG_TYPE_ID_MEDIATION) {
                return; // Mediationはレンダリングしない
            }
            if (bVisibility && !bClicked && bEnableHitTest && bLoaded) {
                if(view.getHitTestResult() != null) {
                    int type = view.getHitTestResult().getType();
                    log.i(getTag(),"onLoadResource() HitTestResult Type:" + Integer.toString(type));
                    if(type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || type == WebView.HitTestResult.UNKNOWN_TYPE){
                        if (listener != null) {
                            bClicked = true;
                            view.stopLoading();
                            // リスナに通知
                            log.i(getTag(),"onLoadResource : onShowWebPage");
                            listener.onShowWebPage(banner.browserType, url); //Semiの時にボタンクリックで、こっち流れ
                        }
                        bClicked = false; // リダイレクトだとクリックイベントがとれないことがあるので、ここでフラグを落とす
                    }
                }
                setEnableHitTest(false); // hittest抑制
            }
        }
    }

    @Override
    public void onAdLoaded(View view) {
        // Adapter callback for each delivered view, on the first load and on later refreshes.
        log.i(getTag(),"Mediation onAdLoaded");
        mediationAdView = view;
        // addView
        int childCount = getChildCount();
        // The adapter view is added, and an impression requested, only when it is not already a
        // child and the frame has at least one child. Repeated callbacks with the same view
        // therefore add it once and request one impression. A failed addView is swallowed and
        // skips the impression request.
        if(childCount > 0){
            boolean difference = false;
            for (int i = 0; i < childCount; i++) {
                if (mediationAdView != null && mediationAdView.equals(getChildAt(i))) {
                    difference = true;
                }
            }
            if(!difference){
                try {
                    addView(mediationAdView);
                    //imp ping送信
                    banner.requestImp();
                } catch (Exception e) {
                    // 追加に失敗しても続行する
                }
            }
        }
        // mediation再試行用フラグを更新
        mediationAdInvalided = false;
        mediationAdReloading = false;

        // got a Mediation Ad?
        if(mediationCustomObj !=null && !mediationAdDidLoaded){
            mediationAdDidLoaded = true;
            switchPager.switchNextView();
            switchPager.setLoopStarted(true); //初回読み込みが来た時に、Viewを表示
            switchPager.onReceiveAd();
        } else {
            log.i(getTag(),"onAdLoaded: Mediation Ad reload");
        }
        // lg送信
        if(!adtag_used) {
            log.i(getTag(),"onAdLoaded: load lg for Mediation Ad: " + adTag);
            // lg読み込み
            if(webView != null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    }
                    webView.loadDataWithBaseURL("https://a-mobile.genieesspv.jp", adTag, "text/html", "UTF-8", null);
            }
            adtag_used = true;
        } else {
            log.i(getTag(),"onAdLoaded: no lg for Mediation Ad: log used");
        }
    }

    /**
     * Every failure sets mediationAdInvalided, which isMediationAdInvalidedWithSubType reads.
     * Before any successful load, the pager skips this banner and reports the failure. After one,
     * the first failure asks the pager to reload with retry, and further failures do nothing until
     * onAdLoaded clears mediationAdReloading.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
        // error原因ログ出力
        log.i(getTag(), "Mediation onAdFailedToLoad errorCode: " + errorCode);

        // mediation再試行用フラグを更新
        mediationAdInvalided = true;

        // Mediation再読み込み処理
        if (!mediationAdDidLoaded) {
            switchPager.tryNextBannerLoad(false);
            switchPager.onFaildToReceiveAd();
        } else if (!mediationAdReloading) {
            mediationAdReloading = true; // 再読み込み中フラグ

            // Mediation再読み込み
            switchPager.tryNextBannerLoad(true);
        }
    }

    @Override
    public void onAdOpened() {
        // While the adapter's full-screen content is open, the ad loop is stopped; onAdClosed
        // restarts it with executeStartAdLoop(true).
        log.i(getTag(),"Mediation onAdOpened");
        // モーダル画面が開く時にループを明示的に止める
        switchPager.getAdView().executeStopAdLoop();
    }

    @Override
    public void onAdClicked() {
        log.i(getTag(),"Mediation onAdClicked");
    }

    @Override
    public void onAdClosed() {
        log.i(getTag(),"Mediation onAdClosed");
        // モーダル画面をユーザが閉じる時にループを明示的に開始する
        switchPager.getAdView().executeStartAdLoop(true);
    }

    @Override
    public void onAdLeftApplication() {
        log.i(getTag(),"Mediation onAdLeftApplication");
    }

    // SDK snippetのonPauseをコールする
    public void onPauseMediationAd() {
        // Forwarded only when an adapter exists, and the adapter's exceptions are swallowed;
        // onResumeMediationAd below follows the same rule.
        if (mediationCustomObj != null) {
            try {
                mediationCustomObj.onPause();
            } catch (Exception e) {
                // 例外は無視する
            }
        }
    }

    // SDK snippetのonResumeをコールする
    public void onResumeMediationAd() {
        if (mediationCustomObj != null) {
            try {
                mediationCustomObj.onResume();
            } catch (Exception e) {
                // 例外は無視する
            }
        }
    }


    /**
     * Configures every load path, not only mediation: tag_type and tag_subtype choose the branches
     * in loadData and the client callbacks, and adTag is the HTML for both web and mediation
     * loads. Call it before loadData, otherwise type 0 and an empty tag are used.
     */
    public void setMediationInfo(GNBanner banner) {
        tag_type = banner.getTagType();
        tag_subtype = banner.getTagSubtype();
        adTag = banner.tag;
        adtag_used = false; // tag利用済みフラグ
    }

    // Mediation広告の破棄処理
    public void clearMediationAdView() {
        log.i(getTag(),"Mediation clearMediationAdView");
        // Does nothing unless an adapter exists. The view is removed first, tolerating one that
        // was never added; then the adapter is destroyed and both references are dropped so the
        // next loadData starts fresh.
        if(mediationCustomObj !=null){
            if(mediationAdView != null){
                //java.lang.IllegalArgumentException: Given view not a child of の対応
                try {
                    removeView(mediationAdView);
                } catch (Exception e) {
                    // 例外は無視する
                }
            }
            mediationCustomObj.onDestroy();
            mediationAdView = null;
            mediationCustomObj = null;
        }
    }

    // Mediation広告保有時、Mediation先がtargetのものだけ限定でfailedフラグをチェックする
    public boolean isMediationAdInvalidedWithSubType(int target) {
        // True only when this view's subtype is set, equals target and the last adapter result was
        // a failure. Example: subtype 1, target 1 and a failed load give true; an onAdLoaded or
        // loadData in between clears the failure.
        if (tag_subtype != GNAdConstants.GN_TAG_TYPE_ID_NONE && mediationAdInvalided && tag_subtype == target) {
            return true;
        }
        return false;
    }

    // ## ここからMRAID(MR)関係の処理 #############################################################

    private static final String MRAID_OK_CHECK_STRING = "privonia://mraid-defined?mraid_version=";
    /**
     * Neither URL can be loaded by the WebView; both exist only to be matched with contains() in
     * the callbacks.
     */
    private static final String MRAID_NG_CHECK_STRING = "privonia://mraid-undefined";
    /**
     * Two forms of the same probe. MRAID_CHECK_JS evaluates to a custom-scheme string that is read
     * back through evaluateJavascript. MRAID_CHECK_URL navigates to that string so
     * shouldOverrideUrlLoading sees it. The ready form ends with the version the creative reports.
     */
    private static final String MRAID_CHECK_JS = "javascript: if (typeof mraid === 'undefined')" +
            " {\t'privonia://mraid-undefined';} else {\tvar isPrivoniaSDK = true;" +
            " \tvar mraidVersion = mraid.getVersion();" +
            " \t'privonia://mraid-defined?mraid_version=' + mraidVersion;}";
    private static final String MRAID_CHECK_URL = "javascript: if (typeof mraid === 'undefined')" +
            " {\twindow.location.href = 'privonia://mraid-undefined';} else {\tvar isPrivoniaSDK = true;" +
            " \tvar mraidVersion = mraid.getVersion();" +
            " \twindow.location.href = 'privonia://mraid-defined?mraid_version=' + mraidVersion;}";

    //MRAID初期処理
    public void checkMraid() {
        // From API 19 the probe runs through evaluateJavascript, and the callback treats any
        // answer as completion but starts MRAID only for the ready form. Earlier versions use the
        // navigation form, answered in CustomClient. Needs a live WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            log.i(getTag(),
                    "checkMraidScript: " + MRAID_CHECK_JS);
            webView.evaluateJavascript(MRAID_CHECK_JS, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    isMraidCheckComplete = true;
                    log.i(getTag(),"evaluateJavascript result: " + s);
                    // The result arrives as a JSON-encoded value with its string quoted, so
                    // contains() is used rather than equals().
                    if (s.contains(MRAID_OK_CHECK_STRING)) {
                        log.i(getTag(), "mraid is ready");
                        initMraid();
                    } else {
                        log.i(getTag(), "mraid is nothing");
                    }
                }
            });
        } else {
            log.i(getTag(),
                    "checkMraidScript: " + MRAID_CHECK_URL);
            webView.loadUrl(MRAID_CHECK_URL);
        }
    }

    /**
     * Each call replaces the MRAID object and registers the layout and scroll listeners on the
     * WebView's current observer, once.
     */
    public synchronized void initMraid() {
        // A new bridge is built for the current WebView and log tag, told the page is loading and
        // given its default properties before the listeners start forwarding layout and scroll.
        // The pager is then told the MRAID check is complete.
        mraid = new GNSMraid(this.getContext(), webView, log, getTag());
        mraid.notifyWebViewStatus(GNSMraid.WebViewStatus.LOADING);
        mraid.notifyAllDefaultMraidProperty();
        setViewTreeObserverListener();
        switchPager.onMraidCheckComplete();
    }

    public void closeMraid() {
        // Acts only when a bridge exists. The layout and scroll listeners stay registered but do
        // nothing while mraid is null.
        if (mraid != null) {
            log.i(getTag(),"closeMraid");
            mraid.notifyIsViewable(Boolean.FALSE);
            isMraidCheckComplete = false;
            mraid = null;
        }
    }

    /***
     * MRAIDへ可視状態を通知する。
     * MRAIDがない場合、チェック状態が設定済みなら TRUE、未設定なら FALSE を返す
     * @param inView 可視状態
     * @return 通知済みまたはチェック済みなら TRUE
     */
    public synchronized Boolean notifyInViewStatus(Boolean inView) {
        // MRAID広告ではないものの、チェック状態が設定済みの場合だけ true
        if (mraid == null && isMraidCheckComplete != null) {
            // isMraidCheckComplete is non-null once any page has started, whether or not the probe
            // has answered. So after the first page this returns TRUE for a view without a bridge;
            // only a view that never started a page gets FALSE.
            return Boolean.TRUE;
        }
        if (mraid == null) {
            return Boolean.FALSE;
        }
        mraid.notifyIsViewable(inView);
        return Boolean.TRUE;
    }

    public void setViewTreeObserverListener() {
        // Removes the listeners from the previously stored observer first, so repeated initMraid
        // calls don't register duplicates, then stores the WebView's current observer and
        // registers on it. Needs a live WebView.
        removeViewTreeObserverListener();
        viewTreeObserver = webView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        viewTreeObserver.addOnScrollChangedListener(scrollChangedListener);
    }

    public void removeViewTreeObserverListener() {
        if(viewTreeObserver == null) return;
        // A dead observer can't be changed, since the platform throws on it, so nothing is
        // removed.
        if (!viewTreeObserver.isAlive()) {
            return;
        }
        // removeOnGlobalLayoutListener exists from API 16; older versions use the deprecated name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);;
        } else{
            viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
        }
        viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener);
    }

    // ## ここまで（MRAID関係) ######################################################################

    public void clearWebView(){
        // Releases the WebView: the listeners are removed first, loading is stopped and both
        // clients are detached before destroy. The field then becomes null, which the null checks
        // in bitmapCheck, loadData and touch handling rely on. Call it at most once, and don't
        // call checkMraid or setViewTreeObserverListener afterwards, since they don't check for
        // null.
        removeViewTreeObserverListener();
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }
}
