/*
 * Parses one VAST XML string with the Android pull parser into the fields of one parser object,
 * and can link that object to the parser of the VAST that a Wrapper points to. The constructor
 * runs readVAST, which walks down through VAST, Ad, InLine or Wrapper, Creatives, Creative, Linear
 * and Extensions with one read method per tag. Each method consumes its element up to the matching
 * end tag, hands known children to the next reader and passes the rest to skip. Scalar results are
 * overwritten by later tags, while list results accumulate. After setWrapper attaches a child
 * parser, the getters take an unset (null or zero) value from the child and append the child's
 * lists after their own, recursively down the chain.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * VAST-XMLパーサクラス
 *
 */
public class GNSVastXmlParser{
    /**
     * Log tag passed to every GNAdLogger call in this class, including those from the inner
     * Tracking class.
     */
    private static final String TAG = "GNSVastXmlParser";
    private static final String LOG_TAG = "GNAdSDK";

    // VAST タグ情報
    // タグ依存関係
    // VAST -> Ad
    // Ad(inline) -> InLine   -> Creatives       -> Creative   -> Linear     -> MediaFiles -> MediaFile
    //                        -> Extensions                                 -> Duration
    //                        -> Error                                      -> TrackingEvents -> Tracking
    //                        -> Impression                                 -> VideoClicks    -> ClickThrough
    //                                                                                         -> ClickTracking
    private static final String VAST_START_TAG = "VAST";            // VASTのルートタグ
    private static final String VAST_AD_TAG = "Ad";                 // Adタグ VASTの直下
    private static final String VAST_INLINE_TAG = "InLine";         // InLineタグ
    private static final String VAST_WRAPPER_TAG = "Wrapper";       // Wrapperタグ
    private static final String VAST_ADTAGURI_TAG = "VASTAdTagURI"; // Wrapperタグ配下のVASTAdTagURIタグ

    // InLine、Wrapperタグ下の要素
    private static final String VAST_ERROR_TAG = "Error";               // Errorタグ
    private static final String VAST_IMPRESSION_TAG = "Impression";     // Impressionタグ
    private static final String VAST_CREATIVES_TAG = "Creatives";       // Creativesタグ 配下にCreativeタグが複数個存在する可能性あり
    private static final String VAST_CREATIVE_TAG = "Creative";         // Creativeタグ
    private static final String VAST_EXTENSIONS_TAG = "Extensions";     // Extensionsタグ
    private static final String VAST_EXTENSION_TAG = "Extension";       // Extensionタグ
    private static final String VAST_LINEAR_TAG = "Linear";             // Linearタグ 配下にDuration等の動画情報が含まれる
    private static final String VAST_DURATION_TAG = "Duration";         // Duration(動画時間)タグ

    // Linearタグ下の要素(tracking)
    private static final String VAST_TRACKINGEVENTS_TAG = "TrackingEvents"; // TrackingEventsタグ
    private static final String VAST_TRACKING_TAG = "Tracking";         // Trackingタグ

    // Linearタグ下の要素(動画素材)
    private static final String VAST_MEDIAFILES_TAG = "MediaFiles";     // MediaFilesタグ 複数のMediaFileを持つ
    private static final String VAST_MEDIAFILE_TAG = "MediaFile";       // MediaFileタグ
    private static final String VAST_MEDIAFILE_TYPE_ATTR = "type";      // MediaFileタグの属性(video/mp4等)
    private static final String VAST_MEDIAFILE_HEIGHT_ATTR = "height";  // MediaFileタグの属性(動画素材の縦幅)
    private static final String VAST_MEDIAFILE_WIDTH_ATTR = "width";    // MediaFileタグの属性(動画素材の横幅)

    // Linearタグ下の要素(クリックトラッキング)
    private static final String VAST_VIDEOCLICKS_TAG = "VideoClicks";       // VideoClicksタグ 複数のClickを持つ
    private static final String VAST_CLICKTHROUGH_TAG = "ClickThrough";     // ClickThroughタグ
    private static final String VAST_CLICKTRACKING_TAG = "ClickTracking";   // ClickTrackingタグ


    // Extensionタグ下の要素
    private static final String VAST_ENDCARDS_TAG = "EndCards";                 // EndCardsタグ
    private static final String VAST_ENDCARD_TAG = "EndCard";                   // EndCardタグ
    private static final String VAST_ENDCARD_RESOURCE_TAG = "EndCardResource";  // EndCardResourceタグ
    private static final String VAST_ENDCARD_HEIGHT_ATTR = "height";            // EndCard画像の縦幅
    private static final String VAST_ENDCARD_WIDTH_ATTR = "width";              // EndCard画像の横幅
    private static final String VAST_INVIEWRATIO_TAG = "InviewRatio";           // InviewRatio
    private static final String VAST_OUTVIEWRATIO_TAG = "OutviewRatio";         // OutViewRatio

    //Linear
    //Skip Offset(Linearタグのskipoffset属性、"スキップ"ボタン表示までの割合[%])
    private int skipOffset;

    //Error tracking url(エラー時のトラッキング用URL)
    private List<String> errorTrackerUrls;

    //Impressiontracking url(Impression時のトラッキング用URL)
    private List<String> impressionTrackerUrls;

    // Linear
    //Duration(動画の秒数/HH:MM:SS形式)
    private String duration;

    //Linear
    //MediaFile(mediafileとして指定する動画のURLのうち、mp4が1つ選択される)
    private String mediaFileUrl;

    //MediaFileタグ配下のheight属性(mediaFileUrlが指す動画素材の縦幅)
    private int mediaFileHeight = 0;

    //MediaFileタグ配下のwidth属性(mediaFileUrlが指す動画素材の横幅)
    private int mediaFileWidth = 0;

    //Linear
    //Tracking
    private List<Tracking> trackings;

    //VideoClick
    //クリックスルーURL
    private String clickThroughUrl;

    //クリックトラッキングURL
    private List<String> clickTrackingUrls;

    // ネストしたXMLを取得する場合に使用
    private String adTagURI;

    //End Card
    //End Cardの画像データURL
    private String endCardUrl;

    //End CardのHeight
    private int endCardHeight = 0;

    //End CardのWidth
    private int endCardWidth = 0;

    //EndCardResourceタグのURL
    private String endCardResourceUrl;

    //InviewRatioタグの値
    private float inviewRatio = 0;

    //OutviewRatioタグの値
    private float outviewRatio = 0;

    // ネストしたVASTのParserインスタンス
    private volatile boolean hasWrapper;
    /**
     * Assigned only by setWrapper and null until then; every getter that falls back or appends
     * treats null as having no child. Being volatile, like hasWrapper, a parser attached on one
     * thread is visible to getters and isReady on another.
     */
    private volatile GNSVastXmlParser wrappedVASTXml;

    // ログ出力用
    private final GNAdLogger log;

    // VASTのParseが完了したか判別するフラグ
    private boolean ready;

    /**
     * コンストラクタ
     */
    public GNSVastXmlParser(Context activity, String vast, int wrapperCount){
        // The four lists are created before parsing starts, so adds during readVAST and the
        // getters' addAll never meet null, even when the parse fails at its first tag.
        trackings = new ArrayList<Tracking>();
        errorTrackerUrls = new ArrayList<String>();
        impressionTrackerUrls = new ArrayList<String>();
        clickTrackingUrls = new ArrayList<String>();
        ready = false;

        // The logger has to exist before readVAST runs, because every read method logs through it.
        log = GNAdLogger.getInstance();
        // XMLからVASTを読み込む
        try {
            // Parse failures are only logged: fields hold whatever was read before the exception,
            // and ready stays false, so a malformed VAST is not complete to isReady().
            readVAST(vast);
            ready = true;
        } catch (Exception e) {
            // Any exception is caught here, not only XML errors, so a NumberFormatException from a
            // size attribute, skipoffset or ratio value also ends the parse this way.
            log.debug_e(TAG,"Error parsing VAST XML");
        }
    }


    /**
     * VASTのXMLを読み込むメソッド
     */
    private void readVAST(String vast) throws XmlPullParserException, IOException{
        XmlPullParser parser = Xml.newPullParser();

        // With namespace processing off, getName returns tag names as written, prefix included,
        // and the comparisons below match only unprefixed names.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(vast));
        // nextTag moves past the document start and any whitespace to the first tag. require then
        // throws unless that tag is VAST, which aborts the parse and leaves ready false.
        parser.nextTag();

        parser.require(XmlPullParser.START_TAG, null, VAST_START_TAG);
        // The loop ends at the first END_TAG at this level, which is the closing VAST tag because
        // each Ad is consumed whole by readAd and every other child of VAST by skip.
        for(int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
            // Each Ad is read where it stands. A second Ad writes into the same fields, so scalars
            // end with the last Ad's values while the lists collect entries from all of them.
            if(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(VAST_AD_TAG)) {
                log.debug_i(TAG, "parser.getName()=" + parser.getName());
                // VASTのAdタグのデータを読み込むメソッドの呼び出し
                readAd(parser);
            } else if (eventType == XmlPullParser.START_TAG) {
                skip(parser);
            }
        }
    }


    /**
     * VASTのAdタグを読み込むメソッド
     */
    private void readAd(XmlPullParser parser) throws IOException, XmlPullParserException{
        // Routes InLine and Wrapper children of one Ad to their readers. A Wrapper also sets
        // hasWrapper, which makes isReady wait for a child parser.
        parser.require(XmlPullParser.START_TAG, null, VAST_AD_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            log.debug_i(TAG, "readAd name=" + name);
            if(name.equals(VAST_INLINE_TAG)){
                log.debug_i(TAG, "VAST file contains inline ad information.");
                readInLine(parser);
            }
            if(name.equals(VAST_WRAPPER_TAG)){
                log.debug_i(TAG, "VAST file contains wrapped ad information.");
                // Set before the Wrapper body is read. While this is true and no child has been
                // attached through setWrapper, isReady returns false.
                hasWrapper = true;
                readWrapper(parser);
            }
        }
    }


    /**
     * MediaFilesタグを読み込むメソッド
     */
    private void readMediaFiles(XmlPullParser parser) throws IOException, XmlPullParserException {
        // mediaFileReady is local to this call, so the first-match rule holds within one
        // MediaFiles element only, and a later MediaFiles element can replace the chosen file.
        parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILES_TAG);
        boolean mediaFileReady = false;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name != null && name.equals(VAST_MEDIAFILE_TAG)) {

                parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILE_TAG);
                String mediaType = parser.getAttributeValue(null, VAST_MEDIAFILE_TYPE_ATTR);
                // Height and width are kept only for the chosen MediaFile; a missing attribute makes
                // parseInt throw and aborts the whole parse.
                int height = Integer.parseInt(parser.getAttributeValue(null, VAST_MEDIAFILE_HEIGHT_ATTR));
                int width = Integer.parseInt(parser.getAttributeValue(null, VAST_MEDIAFILE_WIDTH_ATTR));
                // readText leaves the parser on this MediaFile's END_TAG, which the following
                // require checks.
                String url = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_MEDIAFILE_TAG);
                log.debug_i(TAG, "Mediafile url: " + url);
                // The dot is unescaped, so this matches any character before "mp4" at the end,
                // e.g. "xmp4"; a query string may follow ".mp4".
                Pattern pattern = Pattern.compile(".mp4(\\?.*)?$");
                Matcher matcher = pattern.matcher(url);

                // Mediafileを1つ選択 MediaFileタグが複数存在した場合、最初のtypeがvideo/mp4の動画を選ぶ
                if (mediaType.equals("video/mp4") && matcher.find() && !mediaFileReady) {
                    mediaFileReady = true;
                    mediaFileUrl = url;
                    mediaFileHeight = height;
                    mediaFileWidth = width;
                }

            } else {
                skip(parser);
            }
        }
    }


    /**
     * EndCardsタグを読み込むメソッド
     */
    private void readEndCards(XmlPullParser parser) throws IOException, XmlPullParserException {
        // EndCard and EndCardResource may each appear more than once; every one overwrites its
        // field, so the last of each kind wins.
        log.debug_i(TAG, "readEndCards");
        parser.require(XmlPullParser.START_TAG, null, VAST_ENDCARDS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            log.debug_i(TAG, "readEndCards name=" + name);
            if (name != null && name.equals(VAST_ENDCARD_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_ENDCARD_TAG);
                String url = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_ENDCARD_TAG);
                log.debug_i(TAG, "endCard url: " + url);
                endCardUrl = url;
            } else if (name != null && name.equals(VAST_ENDCARD_RESOURCE_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_ENDCARD_RESOURCE_TAG);
                String url = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_ENDCARD_RESOURCE_TAG);
                log.debug_i(TAG, "endCardResource url: " + url);
                endCardResourceUrl = url;
            } else {
                skip(parser);
            }
        }
    }


    /**
     * InviewRatioタグを読み込むメソッド
     */

    private void readInviewRatio(XmlPullParser parser) throws IOException, XmlPullParserException {
        // readExtension calls this only with the parser on an InviewRatio start tag, so the name
        // check always passes there. The text must parse as a float: an empty or non-numeric value
        // throws NumberFormatException, which ends the whole parse and leaves ready false.
        log.debug_i(TAG, "readInviewRatio");
        String name = parser.getName();
        if (name != null && name.equals(VAST_INVIEWRATIO_TAG)) {
            parser.require(XmlPullParser.START_TAG, null, VAST_INVIEWRATIO_TAG);
            inviewRatio = Float.parseFloat(readText(parser));
            parser.require(XmlPullParser.END_TAG, null, VAST_INVIEWRATIO_TAG);
            log.debug_i(TAG, "inviewRatio: " + inviewRatio);
        }
    }


    /**
     * OutViewRatioタグを読み込むメソッド
     */

    private void readOutviewRatio(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Same contract as readInviewRatio, for the OutviewRatio tag: it is entered only on that
        // start tag, and a value that is not a float ends the parse.
        log.debug_i(TAG, "readOutviewRatio");
        String name = parser.getName();
        if (name != null && name.equals(VAST_OUTVIEWRATIO_TAG)) {
            parser.require(XmlPullParser.START_TAG, null, VAST_OUTVIEWRATIO_TAG);
            outviewRatio = Float.parseFloat(readText(parser));
            parser.require(XmlPullParser.END_TAG, null, VAST_OUTVIEWRATIO_TAG);
            log.debug_i(TAG, "outviewRatio: " + outviewRatio);
        }
    }


    /**
     * TrackingEventsタグ読み込むメソッド
     */
    private void readTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Called for TrackingEvents under both Linear and Wrapper, and both append to the same
        // trackings list.
        parser.require(XmlPullParser.START_TAG, null, VAST_TRACKINGEVENTS_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name != null && name.equals(VAST_TRACKING_TAG)) {
                // Attributes are read before readText, because readText moves the parser off the
                // start tag, and attributes can only be read while the parser is on it.
                String event = parser.getAttributeValue(null, "event");
                String eventOffset = parser.getAttributeValue(null, "offset");
                parser.require(XmlPullParser.START_TAG, null, VAST_TRACKING_TAG);
                log.debug_i(TAG, "Added VAST tracking " + "event=\"" + event + "\"");
                // An event name that is not in EVENT_MAPPING still produces a Tracking, with event
                // -1, which equals none of the EVENT_ constants.
                Tracking track = new Tracking(event, readText(parser));

                // offset is optional. Without it, both offset getters return 0, so the tracking is
                // left out of the progress lists.
                if (eventOffset != null) {
                    log.debug_i(TAG, "Added VAST tracking " + "offset=\"" + eventOffset + "\"");
                    track.setEventOffset(eventOffset);
                }

                trackings.add(track);
                parser.require(XmlPullParser.END_TAG, null, VAST_TRACKING_TAG);
            } else {
                skip(parser);
            }
        }
    }


    /**
     * VideoClicksタグを読み込むメソッド
     *
     */
    private void readVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
        // A later ClickThrough overwrites an earlier one, while ClickTracking URLs accumulate in
        // document order.
        parser.require(XmlPullParser.START_TAG, null, VAST_VIDEOCLICKS_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name != null && name.equals(VAST_CLICKTHROUGH_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_CLICKTHROUGH_TAG);
                clickThroughUrl = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_CLICKTHROUGH_TAG);
            } else if (name != null && name.equals(VAST_CLICKTRACKING_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_CLICKTRACKING_TAG);
                String url = readText(parser);
                // readText never returns null; an empty URL is left out, as readInLine does.
                if(!url.isEmpty()) {
                    clickTrackingUrls.add(url);
                } else {
                    log.debug_e(TAG, "readInLine "+VAST_CLICKTRACKING_TAG+" url is null");
                }
                parser.require(XmlPullParser.END_TAG, null, VAST_CLICKTRACKING_TAG);
            } else {
                skip(parser);
            }
        }
    }


    /**
     * Linearタグを読み込むメソッド
     */
    private void readLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Duration is stored as the raw trimmed text and converted only when getDurationSec is
        // called.
        parser.require(XmlPullParser.START_TAG, null, VAST_LINEAR_TAG);
        log.debug_i(TAG, "readLinear");

        while (parser.next() != XmlPullParser.END_TAG) {
            String name = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (name != null && name.equals(VAST_DURATION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_DURATION_TAG);
                duration = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_DURATION_TAG);
                log.debug_i(TAG, "Video duration: " + duration);
            } else if (name != null && name.equals(VAST_TRACKINGEVENTS_TAG)) {
                readTrackingEvents(parser);
            } else if (name != null && name.equals(VAST_MEDIAFILES_TAG)) {
                readMediaFiles(parser);
            } else if (name != null && name.equals(VAST_VIDEOCLICKS_TAG)) {
                readVideoClicks(parser);
            } else {
                skip(parser);
            }
        }
    }


    /**
     * Creativeタグを読み込むメソッド
     */
    private void readCreative(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVE_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name != null && name.equals(VAST_LINEAR_TAG)) {
                // skipoffset is an attribute of Linear, so it is read here while the parser still
                // sits on the Linear start tag, before readLinear moves on.
                String skipOffsetVal = parser.getAttributeValue(null, "skipoffset");
                if(skipOffsetVal != null && skipOffsetVal.indexOf(":") < 0){
                    // A value without a colon is treated as a percentage: the last character is
                    // dropped and the rest parsed, so "25%" gives 25. A remainder that is not an
                    // integer throws NumberFormatException and ends the parse.
                    skipOffset = Integer.parseInt(skipOffsetVal.substring(0, skipOffsetVal.length()-1));
                    log.debug_i(TAG, "Linear skipoffset is " + skipOffset + " [%]");
                }else if( skipOffsetVal != null && skipOffsetVal.indexOf(":") >= 0 ){
                    // An absolute time such as 00:00:05 is stored as -1. Because getSkipOffset
                    // defers to the child for any value up to 0, a wrapper with -1 or with no
                    // skipoffset lets the child's percentage through.
                    skipOffset = -1;
                    log.debug_w(TAG, "Absolute time value ignored for skipOffset in VAST xml. Only percentage values will pe parsed.");
                }
                readLinear(parser);
            } else {
                skip(parser);
            }
        }
    }


    /**
     * Creativesタグを読み込むメソッド
     */
    private void readCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Reads each Creative in turn. Inside a Creative only Linear content is kept, and
        // everything else is skipped.
        parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVES_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name != null && name.equals(VAST_CREATIVE_TAG)) {
                readCreative(parser);
            } else {
                skip(parser);
            }
        }
    }


    /**
     * VASTAdTagURIタグの値を取得するメソッド
     */
    private void getWrappedVast(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Only the URI text is stored. This class does not fetch it; the target becomes a child
        // only once a parser built from it is passed to setWrapper.
        parser.require(XmlPullParser.START_TAG, null, VAST_ADTAGURI_TAG);
        adTagURI = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, VAST_ADTAGURI_TAG);
    }


    /**
     * Wrapperタグを読み込むメソッド
     */
    private void readWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Shares Error and Impression handling with readInLine and also accepts TrackingEvents
        // directly under Wrapper and the VASTAdTagURI. The trackers found here are later merged
        // with the child's by the list getters.
        log.debug_i(TAG, "readWrapper");
        parser.require(XmlPullParser.START_TAG, null, VAST_WRAPPER_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            String name;

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();

            if (name != null && name.equals(VAST_ERROR_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_ERROR_TAG);
                String url = readText(parser);
                if(!url.isEmpty()) {
                    errorTrackerUrls.add(url);
                } else {
                    log.debug_e(TAG, "readInLine "+VAST_ERROR_TAG+" url is null");
                }
                parser.require(XmlPullParser.END_TAG, null, VAST_ERROR_TAG);
                log.debug_i(TAG, "Error tracker url: " + url);
            }
            else if (name != null && name.equals(VAST_IMPRESSION_TAG)) {
                log.debug_i(TAG, "readWrapper "+ VAST_IMPRESSION_TAG);
                parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
                String url = readText(parser);
                if(!url.isEmpty()) {
                    impressionTrackerUrls.add(url);
                } else {
                    log.debug_e(TAG, "readInLine "+VAST_IMPRESSION_TAG+" url is null");
                }
                parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
                log.debug_i(TAG, "Impression tracker url: " + url);
            }
            else if (name != null && name.equals(VAST_CREATIVES_TAG)) {
                readCreatives(parser);
            }
            else if (name != null && name.equals(VAST_ADTAGURI_TAG)) {
                getWrappedVast(parser);
            }
            else if (name != null && name.equals(VAST_TRACKINGEVENTS_TAG)) {
                readTrackingEvents(parser);
            }
            else if (name != null && name.equals(VAST_EXTENSIONS_TAG)) {
                readExtensions(parser);
            }
            else {
                skip(parser);
            }
        }
    }


    /**
     * Extensionsタグを読み込むメソッド
     */
    private void readExtensions(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Reads every Extension under Extensions and skips any other child.
        log.debug_i(TAG, "readExtensions");
        parser.require(XmlPullParser.START_TAG, null, VAST_EXTENSIONS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name != null && name.equals(VAST_EXTENSION_TAG)) {
                readExtension(parser);
            } else {
                skip(parser);
            }
        }
    }


    /**
     * Extensionタグを読み込むメソッド
     */

    private void readExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Extensions are not filtered by their attributes. Each one is searched for EndCards and
        // the two ratios, so a later Extension overwrites values from an earlier one.
        log.debug_i(TAG, "readExtension");
        parser.require(XmlPullParser.START_TAG, null, VAST_EXTENSION_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name != null && name.equals(VAST_ENDCARDS_TAG)) {
                readEndCards(parser);
            } else if (name != null && name.equals(VAST_INVIEWRATIO_TAG)) {
                readInviewRatio(parser);
            } else if (name != null && name.equals(VAST_OUTVIEWRATIO_TAG)) {
                readOutviewRatio(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * InLineタグを読み込むメソッド
     */
    private void readInLine(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Error and Impression URLs are trimmed and added only when non-empty. Creatives and
        // Extensions are delegated to their readers, and every other child is skipped whole.
        log.debug_i(TAG, "readInLine");
        parser.require(XmlPullParser.START_TAG, null, VAST_INLINE_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            log.debug_i(TAG, "readInLine name=" + name);

            // エラートラッキングタグ
            if (name != null && name.equals(VAST_ERROR_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_ERROR_TAG);
                String url = readText(parser);
                if(!url.isEmpty()) {
                    errorTrackerUrls.add(url);
                } else {
                    log.debug_e(TAG, "readInLine "+VAST_ERROR_TAG+" url is null");
                }
                parser.require(XmlPullParser.END_TAG, null, VAST_ERROR_TAG);
                log.debug_i(TAG, "Error tracker url: " + url);
            }
            // Impressionタグ
            else if (name != null && name.equals(VAST_IMPRESSION_TAG)) {
                // The logged size is taken before this Impression is added, so the first
                // Impression logs 0.
                log.debug_i(TAG, "readInLine " + VAST_IMPRESSION_TAG + " impressionTrackerUrls.size()=" + impressionTrackerUrls.size());

                parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
                String url = readText(parser);
                if(!url.isEmpty()) {
                    impressionTrackerUrls.add(url);
                } else {
                    log.debug_e(TAG, "readInLine "+VAST_IMPRESSION_TAG+" url is null");
                }
                parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
                log.debug_i(TAG, "Impression tracker url: " + url);
            }
            else if (name != null && name.equals(VAST_CREATIVES_TAG)) {
                readCreatives(parser);
            }
            else if (name != null && name.equals(VAST_EXTENSIONS_TAG)) {
                readExtensions(parser);
            }
            else {
                skip(parser);
            }
        }
    }


    /**
     * xmlの構文解析中に"START_TAG"から"END_TAG"までをスキップするメソッド
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be entered on a start tag. The depth starts at 1 for that tag, rises on each nested
        // start and falls on each end, so the loop stops on the element's own END_TAG. For
        // example, with <a><b/></a>: b's start gives 2, b's end 1 and a's end 0.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // From any other event the depth count would be wrong, so it throws instead of
            // consuming an unknown amount of the document.
            throw new IllegalStateException();
        }
        int i = 1;
        while (i != 0) {
            int eventType = parser.next();
            switch (eventType) {
            case XmlPullParser.START_TAG:
                i++;
                break;
            case XmlPullParser.END_TAG:
                i--;
                break;
            default:
                break;
            }
        }
    }


    /**
     * Entered on a start tag. After text, nextTag moves to the element's END_TAG, and for an empty
     * element next has already landed on it, so callers can require END_TAG in both cases. If a
     * child element comes first, the parser stays on that start tag and the caller's require
     * throws. Trimming drops whitespace and newlines around URLs, and an empty element gives "",
     * never null.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        } else { // no text found between tags
            log.debug_w(TAG, "No text: " + parser.getName());
        }
        return result.trim();
    }


    /**
     * errorTrackerUrlsを返すメソッド
     * @return errorTrackerUrls errorTrackerUrls
     */
    public  List<String> getErrorTrackerUrls(){
        // Builds a new list on each call: this parser's URLs first, then the child's, which
        // recurses through the whole wrapper chain. Changing the returned list does not change the
        // stored one.
        List<String> urls = new ArrayList<String>();
        urls.addAll(errorTrackerUrls);
        if (wrappedVASTXml != null) {
            urls.addAll(wrappedVASTXml.getErrorTrackerUrls());
        }
        return urls;
    }


    /**
     * impressionTrackerUrlsを返すメソッド
     * @return impressionTrackerUrls impressionTrackerUrls
     */
    public  List<String> getImpressionTrackerUrls(){
        // Same order and recursion as getErrorTrackerUrls: the wrapper's impressions come first,
        // then each nested child's.
        List<String> urls = new ArrayList<String>();
        urls.addAll(impressionTrackerUrls);
        if (wrappedVASTXml != null) {
            urls.addAll(wrappedVASTXml.getImpressionTrackerUrls());
        }
        return urls;
    }


    /**
     * durationを返すメソッド
     * @return duration duration
     */

    public String getDuration(){
        // null means no Duration tag was read at this level. A present but empty tag gives "",
        // which stops the fallback.
        if(duration == null && wrappedVASTXml != null){
            return wrappedVASTXml.getDuration();
        }
        return duration;
    }


    /**
     * durationSecを返すメソッド
     * @return durationSec durationSec
     */
    public float getDurationSec(){
        // The string's length picks the format: 8 characters parse as HH:mm:ss and 12 as
        // HH:mm:ss.SSS, while any other length returns 0. For "00:01:30" the result is 0*3600 +
        // 1*60 + 30 = 90. For "00:00:15.250" it is 15 + 250/1000 = 15.25. The Calendar reads the
        // date back in the default time zone, the zone SimpleDateFormat parsed it in, so the hour
        // field matches the text.
        float durationSec = 0;
        String duration = getDuration();
        // No Duration anywhere in the chain gives 0 seconds.
        if (duration == null) {
            return 0;
        }

        try {
            Calendar cal = Calendar.getInstance();
            if(duration.length() == 8){
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                cal.setTime(sdf.parse(duration));
                durationSec = (cal.get(Calendar.HOUR_OF_DAY)*3600) + (cal.get(Calendar.MINUTE)*60) +
                              (cal.get(Calendar.SECOND));
            }else if(duration.length() == 12){
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                cal.setTime(sdf.parse(duration));
                durationSec = (cal.get(Calendar.HOUR_OF_DAY)*3600) + (cal.get(Calendar.MINUTE)*60) +
                              (cal.get(Calendar.SECOND)) + ((float)cal.get(Calendar.MILLISECOND) / (float)1000);
            }
        } catch (ParseException e) {
            // A parse failure is only printed, and durationSec is still 0, since it is assigned
            // only after a successful parse.
            e.printStackTrace();
        }

        return durationSec;
    }


    /**
     * mediaFileUrlを返すメソッド
     * @return mediaFileUrl mediaFileUrl
     */
    public String getMediaFileUrl(){
        // null here means no video/mp4 MediaFile was chosen in this VAST, so the child's choice is
        // used.
        if(mediaFileUrl == null && wrappedVASTXml != null){
            return wrappedVASTXml.getMediaFileUrl();
        }
        return mediaFileUrl;
    }


    /**
     * mediaFileHeightを返すメソッド
     * @return mediaFileHeight mediaFileHeight
     */
    public int getMediaFileHeight(){
        // 0, the initial value, counts as unset, so the child's height is used when no MediaFile
        // was chosen here.
        if(mediaFileHeight == 0 && wrappedVASTXml != null){
            return wrappedVASTXml.getMediaFileHeight();
        }
        log.debug_i(TAG, "getMediaFileHeight: " + mediaFileHeight);

        return mediaFileHeight;
    }


    /**
     * mediaFileWidthを返すメソッド
     * @return mediaFileWidth mediaFileWidth
     */
    public int getMediaFileWidth(){
        // Same rule as getMediaFileHeight, for the width.
        if(mediaFileWidth == 0 && wrappedVASTXml != null){
            return wrappedVASTXml.getMediaFileWidth();
        }
        log.debug_i(TAG, "getMediaFileWidth: " + mediaFileWidth);

        return mediaFileWidth;
    }


    /**
     * endCardUrlを返すメソッド
     * @return endCardUrl endCardUrl
     */
    public String getEndCardUrl() {
        // Like the other scalar getters, null at this level means the child's value is used.
        if(endCardUrl == null && wrappedVASTXml != null) {
            return wrappedVASTXml.getEndCardUrl();
        }
        return endCardUrl;
    }


    /**
     * endCardResourceUrlを返すメソッド
     * @return endCardResourceUrl endCardResourceUrl
     */
    public String getEndCardResourceUrl() {
        if(endCardResourceUrl == null && wrappedVASTXml != null) {
            return wrappedVASTXml.getEndCardResourceUrl();
        }
        return endCardResourceUrl;
    }


    /**
     * endCardHeightを返すメソッド
     * @return endCardHeight endCardHeight
     */
    public int getEndCardHeight() {
        // 0 counts as unset and defers to the child. This method never reads a height from any tag
        // itself.
        if(endCardHeight == 0 && wrappedVASTXml != null) {
            return wrappedVASTXml.getEndCardHeight();
        }

        return endCardHeight;
    }


    /**
     * endCardWidthを返すメソッド
     * @return endCardWidth endCardWidth
     */
    public int getEndCardWidth() {
        if(endCardWidth == 0 && wrappedVASTXml != null) {
            return wrappedVASTXml.getEndCardWidth();
        }

        return endCardWidth;
    }


    /**
     * inviewRatioを返すメソッド
     * @return inviewRatio inviewRatio
     */
    public float getInviewRatio() {
        // 0 counts as unset, so an explicit ratio of 0 in this VAST still defers to the child's
        // value.
        if(inviewRatio == 0 && wrappedVASTXml != null) {
            return wrappedVASTXml.getInviewRatio();
        }
        return inviewRatio;
    }


    /**
     * outviewRatioを返すメソッド
     * @return outviewRatio outviewRatio
     */
    public float getOutviewRatio() {
        // Same zero-means-unset fallback as getInviewRatio.
        if(outviewRatio == 0 && wrappedVASTXml != null) {
            return wrappedVASTXml.getOutviewRatio();
        }
        return outviewRatio;
    }


    /**
     * Trackingのインスタンスを返すメソッド
     * @return trackings trackings
     */
    public List<Tracking> getTrackings() {
        // A new list with this parser's trackings first and then those of the whole child chain.
        // The Tracking objects themselves are shared, so setExeced on an element changes the
        // stored tracking.
        List<Tracking> trackers = new ArrayList<Tracking>();
        trackers.addAll(trackings);
        if (wrappedVASTXml != null) {
            trackers.addAll(wrappedVASTXml.getTrackings());
        }
        return trackers;
    }


    /**
     * 引数のeventTypeにもとづいて、トラッキングURLを取得するメソッド
     * @param  eventType eventType
     * @return  List<String> eventTypeに一致するトラッキングURL
     */
    public List<String> getTrackingByType(int eventType) {
        // Compares the number from findEvent with one of the EVENT_ constants. For example,
        // EVENT_MID (4) matches Tracking tags with event="midpoint". URLs come in document order,
        // followed by the child's.
        List<String> events = new ArrayList<String>();
        for (Tracking tracking : trackings) {
            if (tracking.getEvent() == eventType) {
                events.add(tracking.getUrl());
            }
        }
        if (wrappedVASTXml != null) {
            events.addAll(wrappedVASTXml.getTrackingByType(eventType));
        }
        return events;
    }


    /**
     * 動画のコンテンツ表示時間(msec)を取得し、その時間が経過したら実行するtrackingを返す
     * @return  List<Tracking> 時間毎のTracking
     */
    public List<Tracking> getTrackingProgressMsecs() {
        // Only progress events whose offset is a time qualify, since getEventOffsetMsec returns 0
        // for an offset without a colon. "00:00:10" gives 10000 and is kept, while "25%" gives 0
        // and is left out.
        List<Tracking> events = new ArrayList<Tracking>();
        for (Tracking tracking : trackings) {
            if (tracking.getEvent() == Tracking.EVENT_PROGRESS) {
                if (tracking.getEventOffsetMsec() > 0) {
                    events.add(tracking);
                }
            }
        }
        if (wrappedVASTXml != null) {
            events.addAll(wrappedVASTXml.getTrackingProgressMsecs());
        }
        return events;
    }


    /**
     * 動画のコンテンツ表示時間(%)を取得し、その時間が経過したら実行するtrackingを返す
     * @return  List<Tracking> 時間毎のTracking
     */
    public List<Tracking> getTrackingProgressPercents() {
        // Mirror of the millisecond list: "25%" gives 25 and is kept, while a time offset has no %
        // and gives 0. A progress offset of "0%" or "00:00:00" lands in neither list.
        List<Tracking> events = new ArrayList<Tracking>();
        for (Tracking tracking : trackings) {
            if (tracking.getEvent() == Tracking.EVENT_PROGRESS) {
                if (tracking.getEventOffsetPercent() > 0) {
                    events.add(tracking);
                }
            }
        }
        if (wrappedVASTXml != null) {
            events.addAll(wrappedVASTXml.getTrackingProgressPercents());
        }
        return events;
    }


    /**
     * skipOffsetを取得するメソッド
     * @return skipOffset 「Skip」ボタンが表示されるまでの割合[%]
     */
    public int getSkipOffset() {
        // Values up to 0, meaning absent or -1 for a time offset, defer to the child. Without a
        // child, the 0 or -1 is returned as is.
        if(skipOffset <= 0 && wrappedVASTXml != null) {
            return wrappedVASTXml.getSkipOffset();
        }

        return skipOffset;
    }


    /**
     * クリックスルーURLを取得するメソッド
     * @return  String クリックスルーURL
     */
    public String getClickThroughUrl() {
        // null only when no ClickThrough was read at this level. An empty tag gives "", which
        // stops the fallback.
        String tmp = clickThroughUrl;
        if(tmp == null && wrappedVASTXml != null){
            tmp = wrappedVASTXml.getClickThroughUrl();
        }
        return tmp;
    }


    /**
     * クリックトラッキングURLを取得するメソッド
     * @return  List<String> クリックトラッキングURL
     */
    public List<String> getClickTrackingUrls() {
        // Own click trackers first, then the child chain's, in a new list on each call.
        List<String> tmp = new ArrayList<String>();
        if (clickTrackingUrls != null) {
            tmp.addAll(clickTrackingUrls);
        }
        if(wrappedVASTXml != null){
            tmp.addAll(wrappedVASTXml.getClickTrackingUrls());
        }
        return tmp;
    }


    /**
     * parseの完了状態を取得するメソッド
     * ラップ先のないVASTの解析が正常に終了していなければ、未完了とみなす
     * @return  boolean parse完了状態(true:終了, false:未終了 or 異常)
     */
    synchronized public boolean isReady() {
        /* Whether all the nested VASTs are ready */
        return ready && (wrappedVASTXml != null ? wrappedVASTXml.isReady() : !hasWrapper);
    }


    /**
     * ラップ先の子VASTのパーサを取得するメソッド
     * @return  GNSVastXmlParser　子VASTのパーサのインスタンス
     */
    public GNSVastXmlParser getWrappedVASTXml() {
        return wrappedVASTXml;
    }


    /**
     * VASTをラップしている先があるか判断するメソッド
     * @return  boolean　VASTをラップしているか(true:ラップしている, false:ラップしていない)
     */
    public boolean hasWrapper() {
        // True once an Ad with a Wrapper child has been read, even if the rest of the parse then
        // failed.
        return hasWrapper;
    }


    /**
     * 親VASTからラップされているURIを取得するメソッド
     * @return  String  VASTAdTagURIタグ情報
     */
    public String getAdTagURI() {
        // null when no VASTAdTagURI was read, and "" when the tag was empty.
        return adTagURI;
    }


    /**
     * 子VASTのセットを行うメソッド
     * @param  wrapped 解析済の子VASTのパーサ
     */
    public void setWrapper(GNSVastXmlParser wrapped) {
        // Attaching a child switches isReady from waiting on hasWrapper to the child's own
        // readiness. It also makes every getter fall back to the child or append from it.
        this.wrappedVASTXml = wrapped;
    }


    /**
     * 動画プレイヤーにおけるTrackingイベントのパースをするクラス
     */
    public class Tracking {
        /**
         * Each constant equals the index of its name in EVENT_MAPPING, and findEvent depends on
         * that. For example, "firstQuartile" sits at index 3, which is EVENT_FIRSTQ.
         */
        public static final int EVENT_FINAL_RETURN = 0;
        public static final int EVENT_IMPRESSION  = 1;
        public static final int EVENT_START  = 2;
        public static final int EVENT_FIRSTQ = 3;
        public static final int EVENT_MID    = 4;
        public static final int EVENT_THIRDQ = 5;
        public static final int EVENT_COMPLETE  = 6;
        public static final int EVENT_MUTE      = 7;
        public static final int EVENT_UNMUTE    = 8;
        public static final int EVENT_PAUSE     = 9;
        public static final int EVENT_RESUME    = 10;
        public static final int EVENT_FULLSCREEN        = 11;
        public static final int EVENT_PROGRESS          = 12;
        public static final int EVENT_CREATIVEVIEW      = 13;

        /**
         * The order must match the EVENT_ constants; inserting or moving a name shifts the number
         * of every event after it.
         */
        public final String[] EVENT_MAPPING = {
                "finalReturn", "impression", "start", "firstQuartile", "midpoint",
                "thirdQuartile", "complete", "mute", "unmute", "pause", "resume",
                "fullscreen", "progress", "creativeView"
        };

        /**
         * The index found by findEvent, or -1 for an unknown name.
         */
        private int event;
        private String eventOffset;
        private String url;
        /**
         * Starts false. This class changes it only when a caller uses setExeced.
         */
        private boolean execed;

        /**
         * Tracking is an inner class, so it can log through the enclosing parser's logger, and
         * creating one needs a parser instance.
         */
        public Tracking(String event, String url) {
            this.event = findEvent(event);
            this.url = url;
            log.debug_i(TAG, "VAST tracking url [" + event + ", " + this.event + "]: " + this.url);
        }

        /**
         * A linear search by exact, case-sensitive name: "midpoint" gives 4, while "Midpoint" or a
         * missing event attribute (null) gives -1.
         */
        private int findEvent(String event) {
            for(int i = 0; i < EVENT_MAPPING.length; i++) {
                if(EVENT_MAPPING[i].equals(event)) {
                    return i;
                }
            }
            return -1;
        }

        public void setEventOffset(String eventOffset) {
            this.eventOffset = eventOffset;
        }

        public void setExeced(boolean flg) {
            this.execed = flg;
        }

        public boolean getExeced() {
            return execed;
        }

        public int getEvent() {
            return event;
        }

        public String getUrl() {
            return url;
        }

        /**
         * An offset needs a colon and at least 8 characters to be read as a time, and exactly 12
         * with a dot selects the millisecond format. For example, "00:01:05" gives 65 seconds,
         * then 65000. A percentage or a parse failure gives 0.
         */
        public int getEventOffsetMsec() {
            int msec = 0;
            int millis = 0;
            if (eventOffset != null
                 && eventOffset.indexOf(":") > -1
                 && eventOffset.length() >= 8) {
                String format = "HH:mm:ss";
                if (eventOffset.indexOf(".") > -1
                    && eventOffset.length() == 12) {
                    format = "HH:mm:ss.SSS";
                }

                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    Date offsetTime = sdf.parse(eventOffset);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(offsetTime);
                    // Despite the name this is seconds until the multiply by 1000 below, which
                    // adds the milliseconds of the ".SSS" form, e.g. "00:00:05.500" gives 5500.
                    msec = (cal.get(Calendar.HOUR_OF_DAY)*3600) + (cal.get(Calendar.MINUTE)*60) +
                           (cal.get(Calendar.SECOND));
                    millis = cal.get(Calendar.MILLISECOND);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }

                // Done outside the try, so the failure path has already returned 0 and only a
                // parsed time gets here.
                msec = msec * 1000 + millis;
            }
            return msec;
        }


        /**
         * Needs a % and at least 2 characters, so "%" alone or a time offset returns 0.
         */
        public int getEventOffsetPercent() {
            int percent = 0;
            if(eventOffset != null
                && eventOffset.indexOf("%") > -1
                && eventOffset.length() >= 2){
                // Only "%" is removed, so "50%" gives 50 and "12.5%" gives 12; any other text
                // throws NumberFormatException to the caller.
                percent = (int) Double.parseDouble(eventOffset.replace("%", ""));
            }
            return percent;
        }
    }
}
