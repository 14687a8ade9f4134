package ad.control;

/**
 * 広告イベントのレポート用 .<br>
 */
public class AdEventReporter extends DelayedMessenger {

  /**
   * Messages are passed to the callback handed in here.
   */
  public AdEventReporter(DelayedMessenger.MessageCallback callback) {
    super(callback);
  }

  /**
   * イベント 10000 のメッセージを送信する.
   */
  public void sendEvent10000() {
    sendMessage(10000);
  }

  /**
   * イベント 10000 のメッセージを遅延付きで送信する.
   */
  public void sendEvent10000WithDelay() {
    // The delay is 100 ms.
    sendMessage(10000, 100L);
  }

  /**
   * イベント 10001 のメッセージを送信する.
   */
  public void sendEvent10001() {
    sendMessage(10001);
  }

  /**
   * イベント 10001 のメッセージを遅延付きで送信する.
   */
  public void sendEvent10001WithDelay() {
    // The delay is 100 ms.
    sendMessage(10001, 100L);
  }

  /**
   * イベント 10002 のメッセージを送信する.
   */
  public void sendEvent10002() {
    sendMessage(10002);
  }

  /**
   * イベント 10003 のメッセージを送信する.
   */
  public void sendEvent10003() {
    sendMessage(10003);
  }
}
