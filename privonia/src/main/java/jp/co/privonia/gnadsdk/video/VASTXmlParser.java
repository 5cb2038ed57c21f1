/*
 * Parses a VAST video-ad XML string once, in the constructor, with an Android pull parser.
 * Recursive-descent readers walk VAST, Ad, InLine or Wrapper, Creatives, Creative and Linear, and
 * store the duration, media file URL, click URLs, skip offset, impression and event tracking URLs
 * in instance fields. A Wrapper document also records its VASTAdTagURI and sets hasWrapper. A
 * second parser for the referenced document can be chained through setWrapper. The getters then
 * concatenate list values across the chain, and fall back to the wrapped parser when a single
 * value is unset here.
 */
package jp.co.privonia.gnadsdk.video;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VASTXmlParser {
    private static final String TAG = "VASTXmlParser";
    private static final String LOG_TAG="GNAdSDK";

    // No namespaces
    private static final String VAST_START_TAG = "VAST";
    private static final String VAST_AD_TAG = "Ad";
    private static final String VAST_INLINE_TAG = "InLine";
    private static final String VAST_WRAPPER_TAG = "Wrapper";
    private static final String VAST_IMPRESSION_TAG = "Impression";
    private static final String VAST_CREATIVES_TAG = "Creatives";
    private static final String VAST_CREATIVE_TAG = "Creative";
    private static final String VAST_LINEAR_TAG = "Linear";
    private static final String VAST_DURATION_TAG="Duration";
    private static final String VAST_TRACKINGEVENTS_TAG = "TrackingEvents";
    private static final String VAST_TRACKING_TAG = "Tracking";
    private static final String VAST_MEDIAFILES_TAG = "MediaFiles";
    private static final String VAST_MEDIAFILE_TAG = "MediaFile";
    private static final String VAST_VIDEOCLICKS_TAG = "VideoClicks";
    private static final String VAST_CLICKTHROUGH_TAG = "ClickThrough";
    private static final String VAST_CLICKTRACKING_TAG = "ClickTracking";

    // Wrapper
    private static final String VAST_ADTAGURI_TAG="VASTAdTagURI";

    /**
     * Taken from GNAdLogger.getInstance() in the constructor and also used by the Tracking
     * constructor through the enclosing instance.
     */
    private final GNAdLogger log;

    /**
     * Filled by readTrackingEvents under both Linear and Wrapper; entries keep document order and
     * duplicates are kept.
     */
    private List<Tracking> trackings=new ArrayList<Tracking>();
    /**
     * Each stays null when its element is absent, which is the signal the getters use to consult
     * the wrapped parser; a later element of the same kind overwrites an earlier one.
     */
    private String duration, mediaFileUrl, clickThroughUrl;
    /**
     * Percentage from the Linear skipoffset attribute: 0 when the attribute is absent, -1 when it
     * was given as a clock time; getSkipOffset treats both as unset.
     */
    private int skipOffset;
    private List<String> impressionTrackerUrls=new ArrayList<String>();
    private List<String> clickTrackingUrls=new ArrayList<String>();

    /**
     * Set at the end of the constructor whether or not parsing succeeded.
     */
    private boolean ready=false;
    /**
     * Written only by setWrapper and read by the getters; volatile makes a parser attached on one
     * thread visible to getters on another.
     */
    private volatile VASTXmlParser wrappedVASTXml;
    /**
     * Set as soon as a Wrapper element is met, before its contents are read.
     */
    private volatile boolean hasWrapper;

    /**
     * Trimmed text of VASTAdTagURI, or null when the document has none.
     */
    private String adTagURI;

    /**
     * Defaults 100, 0 and 0; the parsing code in this class never assigns these three fields, so
     * the getters below return these values.
     */
    private int inters_rate=100;
    private int inters_limit=0;
    private int inters_reset=0;

    public int get_inters_limit(){
        return this.inters_limit;
    }

    public int get_inters_rate(){
        return this.inters_rate;
    }

    public int get_inters_reset(){
        return this.inters_reset;
    }

    /**
     * Pairs an event index from EVENT_MAPPING with its URL. Being a non-static inner class, it can
     * only be built through a parser instance, whose log it uses.
     */
    public class Tracking {
        /**
         * Each constant is one more than the previous, so they run 0 to 11 and equal the positions
         * in EVENT_MAPPING.
         */
        public static final int EVENT_FINAL_RETURN = 0;
        public static final int EVENT_IMPRESSION = EVENT_FINAL_RETURN + 1;
        public static final int EVENT_START = EVENT_IMPRESSION + 1;
        public static final int EVENT_FIRSTQ = EVENT_START + 1;
        public static final int EVENT_MID = EVENT_FIRSTQ + 1;
        public static final int EVENT_THIRDQ = EVENT_MID + 1;
        public static final int EVENT_COMPLETE = EVENT_THIRDQ + 1;
        public static final int EVENT_MUTE = EVENT_COMPLETE + 1;
        public static final int EVENT_UNMUTE = EVENT_MUTE + 1;
        public static final int EVENT_PAUSE = EVENT_UNMUTE + 1;
        public static final int EVENT_RESUME = EVENT_PAUSE + 1;
        public static final int EVENT_FULLSCREEN = EVENT_RESUME + 1;

        /**
         * Position in this array is the event number, so its order must stay in step with the
         * constants above. As an instance field, a new array is built for every Tracking.
         */
        public final String[] EVENT_MAPPING = {
                                "finalReturn", //0
                                "impression",  //1
                                "start",       //2
                                "firstQuartile", //3
                                "midpoint", //4
                                "thirdQuartile", //5
                                "complete", //6
                                "mute",
                                "unmute",
                                "pause",
                                "resume",
                                "fullscreen"    //11
                            };

        private int event;
        private String url;

        public int getEvent() {
            return event;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Linear, case-sensitive exact search: "midpoint" gives 4, while a name not listed, such
         * as "progress", or a null name gives -1, which matches no constant in getTrackingByType.
         */
        private int findEvent(String eventName){
            for(int i=0; i<EVENT_MAPPING.length; i++){
                if(EVENT_MAPPING[i].equals(eventName))
                return i;
            }
            return -1;
        }

        public Tracking(String _event, String _url) {
            event = findEvent(_event);
            url = _url;
            log.i(TAG, "VAST tracking url [" + _event + ", " + event + "]: " + url);
        }
    };

    /**
     * Any exception during parsing, including runtime ones such as NumberFormatException, is
     * caught and logged, leaving whatever fields were filled before the failure.
     */
    public VASTXmlParser(Context context, String vastXml) {
        log=GNAdLogger.getInstance();

        try{
            readVAST(vastXml);
        }
        catch (Exception e) {
            Log.e(TAG, "Error parsing VAST XML");
        }

        ready =true;
    }

    /**
     * Namespace processing is off, so element names are compared exactly as written. nextTag skips
     * the prolog and whitespace to the root, and require throws if the root is not VAST.
     */
    private void readVAST(String vastXml) throws XmlPullParserException, IOException {
        XmlPullParser parser=Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(vastXml));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, VAST_START_TAG);

        // Scans only direct children of the root. The loop stops at the first END_TAG it meets,
        // which is </VAST> once each Ad has been fully read and every other child skipped.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Whitespace text between elements is passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name=parser.getName();
            // Only Ad children are read; every other root child is skipped with its whole subtree.
            if(name.equals(VAST_AD_TAG)){
                readAd(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Both checks below are separate ifs, but a name can match at most one. Each reader returns
     * with the parser on its own end tag, so the loop resumes at the next sibling.
     */
    private void readAd(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_AD_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name=parser.getName();
            log.i(TAG, name);    // debug
            if(name.equals(VAST_INLINE_TAG)){
                log.i(TAG, "VAST file contains inline ad information.");
                readInLine(parser);
            }
            if(name.equals(VAST_WRAPPER_TAG)){
                log.i(TAG, "VAST file contains wrapped ad information.");
                // Set before readWrapper runs, so it stays true even if reading the wrapper
                // throws.
                hasWrapper=true;
                readWrapper(parser);
            }
        }
    }

    /**
     * Keeps the URL of the last MediaFile whose type is video/mp4, video/webm or video/x-mp4. For
     * example, an mp4 followed by a 3gpp file keeps the mp4 URL, and two mp4 files keep the
     * second.
     */
    private void readMediaFiles(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILES_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name=parser.getName();
            // Any other child element is skipped along with its subtree.
            if(name==null || !name.equals(VAST_MEDIAFILE_TAG)){
                skip(parser);
                continue;
            }
            parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILE_TAG);
            // The attribute must be read while the parser is still on the start tag; readText
            // moves it past the element.
            String type=parser.getAttributeValue(null, "type");
            String mediaUrl=readText(parser);
            // Confirms readText left the parser on the closing MediaFile tag; an element holding
            // child elements instead of plain text throws here.
            parser.require(XmlPullParser.END_TAG, null, VAST_MEDIAFILE_TAG);

            log.i(TAG, "Mediafile url: "+mediaUrl);
            if(type.equals("video/mp4") || type.equals("video/webm") || type.equals("video/x-mp4")){
                mediaFileUrl=mediaUrl;
            }
        }
    }

    /**
     * One Tracking per Tracking element, in document order. The event attribute is read before
     * readText for the same reason as in readMediaFiles.
     */
    private void readTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_TRACKINGEVENTS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name=parser.getName();
            if(name==null || !name.equals(VAST_TRACKING_TAG)){
                skip(parser);
                continue;
            }
            String event=parser.getAttributeValue(null, "event");
            parser.require(XmlPullParser.START_TAG, null, VAST_TRACKING_TAG);
            trackings.add(new Tracking(event, readText(parser)));
            log.i(TAG, "Added VAST tracking \""+event+"\"");
            parser.require(XmlPullParser.END_TAG, null, VAST_TRACKING_TAG);
        }
    }

    /**
     * A later ClickThrough overwrites an earlier one, while every ClickTracking URL is appended.
     */
    private void readVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_VIDEOCLICKS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name=parser.getName();
            if(name!=null && name.equals(VAST_CLICKTHROUGH_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_CLICKTHROUGH_TAG);
                clickThroughUrl=readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_CLICKTHROUGH_TAG);
            }
            else if(name!=null && name.equals(VAST_CLICKTRACKING_TAG)){
                parser.require(XmlPullParser.START_TAG, null, VAST_CLICKTRACKING_TAG);
                String url=readText(parser);
                clickTrackingUrls.add(url);
                parser.require(XmlPullParser.END_TAG, null, VAST_CLICKTRACKING_TAG);
            }
            else{
                skip(parser);
            }
        }
    }

    private void readLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_LINEAR_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            // The name is read before the event-type check, but only start tags use it.
            String name=parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if(name!=null && name.equals(VAST_DURATION_TAG)){
                parser.require(XmlPullParser.START_TAG, null, VAST_DURATION_TAG);
                // Stored as trimmed raw text, for example "00:00:30"; no conversion to seconds is
                // done.
                duration=readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_DURATION_TAG);
                log.i(TAG, "Video duration: "+duration);
            }
            else if(name!=null && name.equals(VAST_TRACKINGEVENTS_TAG)){
                readTrackingEvents(parser);
            }
            else if(name!=null && name.equals(VAST_MEDIAFILES_TAG)){
                readMediaFiles(parser);
            }
            else if(name!=null && name.equals(VAST_VIDEOCLICKS_TAG)){
                readVideoClicks(parser);
            }
            else{
                skip(parser);
            }
        }
    }

    /**
     * Only Linear creatives are read; others, such as companion or non-linear creatives, are
     * skipped whole.
     */
    private void readCreative(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVE_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name=parser.getName();
            if(name!=null && name.equals(VAST_LINEAR_TAG)) {
                // Read skipoffset attribute (if any)
                String skipoffsetStr=parser.getAttributeValue(null, "skipoffset");
                // A value without a colon is taken as a percentage and its last character is
                // dropped: "25%" becomes "25", which is 25. A value such as "abc%" throws
                // NumberFormatException, ending the parse in the constructor's catch.
                if(skipoffsetStr!=null && skipoffsetStr.indexOf(":")<0){
                    skipOffset=Integer.parseInt(skipoffsetStr.substring(0, skipoffsetStr.length()-1));
                    log.i(TAG, "Linear skipoffset is "+skipOffset+" [%]");
                }
                else if(skipoffsetStr!=null && skipoffsetStr.indexOf(":")>=0) {
                    // A clock value such as "00:00:05" contains a colon, so it is stored as -1 and
                    // getSkipOffset defers to the wrapped parser.
                    skipOffset=-1;
                    log.w(TAG, "Absolute time value ignored for skipOffset in VAST xml. Only percentage values will pe parsed.");
                }
                readLinear(parser);
            }
            else{
                skip(parser);
            }
        }
    }

    private void readCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVES_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name=parser.getName();
            if(name!=null && name.equals(VAST_CREATIVE_TAG)){
                readCreative(parser);
            }
            else{
                skip(parser);
            }
        }
    }

    /**
     * Only stores the URI. Nothing here fetches it; a parser for that document reaches this one
     * only through setWrapper.
     */
    private void getWrappedVast(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_ADTAGURI_TAG);
        adTagURI=readText(parser);
        parser.require(XmlPullParser.END_TAG, null, VAST_ADTAGURI_TAG);
    }

    /**
     * Unlike InLine, a Wrapper may also carry TrackingEvents directly. Those go into the same
     * trackings list as Linear ones.
     */
    private void readWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_WRAPPER_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name=parser.getName();
            if(name!=null && name.equals(VAST_IMPRESSION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
                String impressionUrl=readText(parser);
                impressionTrackerUrls.add(impressionUrl);
                parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
                log.i(TAG, "Impression tracker url: " + impressionUrl);
            }
            else if(name!=null && name.equals(VAST_CREATIVES_TAG)){
                readCreatives(parser);
            }
            else if(name!=null && name.equals(VAST_ADTAGURI_TAG)){
                getWrappedVast(parser);
            }
            else if(name!=null && name.equals(VAST_TRACKINGEVENTS_TAG)){
                readTrackingEvents(parser);
            }
            else{
                skip(parser);
            }
        }
    }

    /**
     * Impression URLs are appended in document order; everything other than Impression and
     * Creatives is skipped.
     */
    private void readInLine(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_INLINE_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name=parser.getName();
            if(name!=null && name.equals(VAST_IMPRESSION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
                String impressionUrl=readText(parser);
                impressionTrackerUrls.add(impressionUrl);
                parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
                log.i(TAG, "Impression tracker url: " + impressionUrl);
            }
            else if(name!=null && name.equals(VAST_CREATIVES_TAG)){
                readCreatives(parser);
            }
            else{
                skip(parser);
            }
        }
    }

    /**
     * Must be called on a start tag. It counts nesting so it stops on that element's matching end
     * tag. For <A><B></B></A>: A gives depth 1, <B> gives 2, </B> gives 1, </A> gives 0 and it
     * stops. Text events leave the depth unchanged.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Called on a start tag. With text content, it returns the trimmed text and leaves the parser
     * on the next tag, normally the element's end tag. For an empty element, next() already lands
     * on the end tag, so it logs that name and returns "".
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        } else{
            log.w(TAG, "No text: "+parser.getName());
        }
        return result.trim();
    }

    /*
     * Getters and setters.
     */
    public List<String> getImpressionTrackerUrls(){
        // Builds a new list on each call: this document's impressions first, then those of every
        // wrapped parser down the chain. Changing the result does not affect the parser.
        List<String> impressionTrackerUrls=new ArrayList<String>();
        impressionTrackerUrls.addAll(this.impressionTrackerUrls);
        if(wrappedVASTXml!=null){
            impressionTrackerUrls.addAll(wrappedVASTXml.getImpressionTrackerUrls());
        }
        return impressionTrackerUrls;
    }

    public String getDuration(){
        // If the current VAST xml doesn't specify the duration of the video, consult the wrapped one.
        if(duration==null && wrappedVASTXml!=null){
            return wrappedVASTXml.getDuration();
        }
        return duration;
    }

    public String getMediaFileUrl(){
        // Same fallback rule as getDuration: the wrapped chain is consulted only while this
        // document's value is null.
        if(mediaFileUrl==null && wrappedVASTXml!=null){
            return wrappedVASTXml.getMediaFileUrl();
        }
        return mediaFileUrl;
    }

    public List<Tracking> getTrackings(){
        // A fresh list of this document's trackings followed, recursively, by the wrapped
        // parser's.
        List<Tracking> _trackingList=new ArrayList<Tracking>();
        _trackingList.addAll(trackings);
        if(wrappedVASTXml!=null){
            _trackingList.addAll(wrappedVASTXml.getTrackings());
        }
        return _trackingList;
    }

    /**
     * Filters by event index, not by name. For example, EVENT_START (2) collects the URLs of all
     * "start" trackings here, then those from the wrapped chain.
     */
    public List<String> getTrackingByType(int _eventType){
        List<String> urlList=new ArrayList<String>();
        for(Tracking tracking : trackings){
            if(tracking.getEvent()==_eventType){
                urlList.add(tracking.getUrl());
            }
        }
        if(wrappedVASTXml!=null){
            urlList.addAll(wrappedVASTXml.getTrackingByType(_eventType));
        }
        return urlList;
    }

    public int getSkipOffset(){
        // Values of 0 or less count as unset, covering both the absent (0) and clock-time (-1)
        // cases. When the wrapped parser is also unset, its own 0 or -1 is returned.
        if(skipOffset <=0 && wrappedVASTXml!=null) {
            return wrappedVASTXml.getSkipOffset();
        }
        return skipOffset;
    }

    public String getClickThroughUrl(){
        if(clickThroughUrl==null && wrappedVASTXml!=null){
            return wrappedVASTXml.getClickThroughUrl();
        }
        return clickThroughUrl;
    }

    /**
     * Same merge order as the impression list: own URLs first, then those from the wrapped chain.
     */
    public List<String> getClickTrackingUrls(){
        List<String> clickTrackingUrls=new ArrayList<String>();
        if(this.clickTrackingUrls!=null){
            clickTrackingUrls.addAll(this.clickTrackingUrls);
        }
        if(wrappedVASTXml!=null){
            clickTrackingUrls.addAll(wrappedVASTXml.getClickTrackingUrls());
        }
        return clickTrackingUrls;
    }

    /**
     * True once this parse has finished and either the attached wrapped parser is itself ready,
     * recursively, or no Wrapper was seen. A wrapper document with nothing attached yet reports
     * false.
     */
    public synchronized boolean isReady() {
        return ready && (wrappedVASTXml!=null?wrappedVASTXml.isReady():!hasWrapper);
    }

    /**
     * Changes what every merging and fallback getter returns; passing null detaches the chain.
     */
    public void setWrapper(VASTXmlParser vastXml){
        this.wrappedVASTXml =vastXml;
    }

    public VASTXmlParser getWrappedVASTXml(){
        return wrappedVASTXml;
    }

    public boolean hasWrapper(){
        return hasWrapper;
    }

    public String getAdTagURI(){
        return adTagURI;
    }

}
