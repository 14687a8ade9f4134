package mediation.adapters;

import app.ad.enums.AdNetwork;

/**
 * What an adapter reports of its network's ads, from the network's own callbacks. Each adapter's
 * Listener is one; a network without a click callback never calls onClicked.
 */
public interface NetworkListener {

	/**
	 * Every callback names its network, so one listener can take the reports of several adapters.
	 */
	void onReadyChanged(AdNetwork adNetwork, boolean ready);

	void onStarted(AdNetwork adNetwork);

	void onClicked(AdNetwork adNetwork);

	void onRewarded(AdNetwork adNetwork);

	void onFinished(AdNetwork adNetwork);

	void onFailed(AdNetwork adNetwork);

}
