/*
 * Reads the current call stack's classes through one shared private SecurityManager instance,
 * letting callers find which class sits a given number of frames above.
 */
package app.util;

/***
 * 現在実行しているログ出力メソッドを呼び出し
 * しているクラス名を取得するためのセキュリティマネージャ
 *
 */
public final class ClassContext extends SecurityManager {

  static final int APP_LOGGER_DIFF_LEVEL = 2; // レベルの差分。状況によって変化する場合がある

  private ClassContext() {
  }

  static private ClassContext _instance = new ClassContext();

  public static Class[] getMyClassContext() {
    return _instance.getClassContext();
  }

  public static String getCallerClassNameAt(int i) {
    Class[] cs = _instance.getClassContext();
    return cs[i].getName();
  }

  public static Class getCallerClassName() {
    Class[] cs = _instance.getClassContext();
    // Index 0 is this class's own frame, 1 its direct caller, so 2 is whoever called that caller.
    return cs[APP_LOGGER_DIFF_LEVEL];
  }
}
