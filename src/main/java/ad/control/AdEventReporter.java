/*
 * Maps load, show, resume and stop to fixed event codes 10000 to 10003 and passes them to the
 * inherited sendMessage. The WithDelay variants of load and show also pass 100L.
 */
package ad.control;

/**
 * 広告イベントのレポート用 .<br>
 */
public class AdEventReporter extends DelayedMessenger {

  /**
   * The callback goes straight to the DelayedMessenger constructor.
   */
  public AdEventReporter(DelayedMessenger.MessageCallback callback) {
    super(callback);
  }

  /**
   * イベント 10000 のメッセージを送信する.
   */
  public void sendLoad() {
    sendMessage(10000);
  }

  /**
   * イベント 10000 のメッセージを遅延付きで送信する.
   */
  public void sendLoadWithDelay() {
    sendMessage(10000, 100L);
  }

  /**
   * イベント 10001 のメッセージを送信する.
   */
  public void sendShow() {
    sendMessage(10001);
  }

  /**
   * イベント 10001 のメッセージを遅延付きで送信する.
   */
  public void sendShowWithDelay() {
    sendMessage(10001, 100L);
  }

  /**
   * イベント 10002 のメッセージを送信する.
   */
  public void sendResume() {
    sendMessage(10002);
  }

  /**
   * イベント 10003 のメッセージを送信する.
   */
  public void sendStop() {
    sendMessage(10003);
  }
}
