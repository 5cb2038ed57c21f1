/*
 * Exception whose message comes from a Type constant, each of which carries fixed text ending in a
 * bracketed code. The two constructors pass that text to Exception, one of them with a cause as
 * well.
 */
package jp.co.privonia.gnadsdk.banner;

/**
 * Privonia Ad SDK Exception definition.
 */
@Deprecated
class GNAPIException extends Exception {
  public GNAPIException(Type type) {
    super(type.message);
  }

  public GNAPIException(Type type, Throwable cause) {
    super(type.message, cause);
  }

  /**
   * Exception type.
   */
  public enum Type {
    APP_ID_IS_REQUIRED("App Id is required.[W001]"),
    INVALID_BANNER_DATA("Invalid banner data.[W002]"),
    BANNER_EMPTY("Banner data is empty.[W003]"),
    NETWORK_ERROR("An error occured while loading banner data.[W004]"),
    ;
    String message;

    Type(String message) {
      this.message = message;
    }
  }
}
