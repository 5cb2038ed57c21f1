/*
 * Callbacks for in-view changes; returning true from onChangeInView acknowledges the state.
 */
package jp.co.privonia.gnadsdk.internal.inview;

public interface GNSInViewCheckListener {
    public Boolean onChangeInView(Boolean isInView);
    public void onInViewImp();
}
