package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * Mediatorの基本となるインターフェースです。<br />
 */
public interface GNSIMediator {
    
    /**
     * 初期化します。<br />
     *
     * @param activity  Activity
     * @param mediaKey  メディアキー
     * @param mediaUid  固有ID
     * @param handler   ハンドラ
     * @param adapteeList       アダプティーのリスト
     * @param adMediationServer アダプティーのリスト
     * @param listener  アダプティーのリスナー
     * @param mediator  メディエーター
     */
    void init(Activity activity,
              String mediaKey,
              String mediaUid,
              Handler handler,
              ArrayList<GNSAdaptee> adapteeList,
              LinkedList<GNSAdaptee> adMediationServer,
              GNSAdaptee.GNSAdapteeListener listener,
              GNSAdMediator mediator);

    /**
     * 開始します。<br />
     */
    void start();

    /**
     * 一時停止します。<br />
     */
    void pause();

    /**
     * 停止します。<br />
     */
    void stop();

    /**
     * 破棄します。<br />
     */
    void destroy();

    /**
     * playable広告取得中フラグのゲッターです。<br />
     *
     * @return フラグ false=playable広告取得中ではない true=playable広告取得中
     */
    boolean getPlayableGettingFlag();

    /**
     * playable広告取得中フラグのセッターです。<br />
     *
     * @param flag false=playable広告取得中ではない, true=playable広告取得中
     */
    void setPlayableGettingFlag(boolean flag);

    /**
     * ゾーンの属性値を設定します。<br />
     *
     * @param zoneInfo ゾーンID等の属性情報
     */
    void setZoneInfo(GNSZoneInfo zoneInfo);

    /**
     * ゾーン属性値をリセットします。<br />
     *
     */
    void resetZoneInfo();

    /**
     * 通知要否フラグを設定します。<br />
     *
     * @param flg true：通知を行う / false：通知をしない
     */
    void setNeedNotify(boolean flg);

    /**
     * 通知要否フラグの値を取得します。<br />
     *
     * @return true：通知を行う / false：通知をしない
     */
    boolean getNeedNotify();

    /**
     * アダプターが広告を受信したときに呼び出されます。<br />
     *
     * @param adaptee {@link GNSAdaptee}
     */
    void adapterDidReceiveAd(GNSAdaptee adaptee);

    /**
     * 広告の読み込みに失敗した場合に呼び出されます。<br />
     *
     * @param e 例外
     */
    void didFailToLoadAdwithError(GNSException e);

}
