/*
 * Lays out a GNAdView for mediation with its own measurement. Each axis uses the exact size the
 * layout imposes; otherwise it uses the ad size in dp scaled by screen density.
 */
package jp.co.privonia.gnadsdk.banner;

import android.content.Context;

public class GNAdMediationView extends GNAdView {
  public GNAdMediationView(Context context, GNAdSize adSize, GNTouchType touchType) throws IllegalArgumentException {
    super(context, adSize, touchType);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // super.onMeasure runs first, and setMeasuredDimension at the end replaces its result.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    float density = this.getResources().getDisplayMetrics().density;

    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);

    int height = 0;
    int width = 0;

    // 縦方向サイズ
    if (heightMode == MeasureSpec.EXACTLY) {
      // レイアウトで指定されている場合
      height = heightSize;
    } else {
      // With AT_MOST or UNSPECIFIED the parent's limit is ignored; for example, a 50 dp height at
      // density 2.0 measures 100 px.
      height = (int) (adSize.getHeight() * density);
    }

    // 横方向サイズ
    if (widthMode == MeasureSpec.EXACTLY) {
      // レイアウトで指定されている場合
      width = widthSize;
    } else {
      width = (int) (adSize.getWidth() * density);
    }

    this.setMeasuredDimension(width, height);
  }
}
