/*
 * Keeps static registries, keyed by ad code, of ad fragments and the containers that host them,
 * and drives their load, show, pause and resume. Container-hosted types go through
 * registerInternal, which fills adViewLists and listenerLists. Interstitial-style types go through
 * the four-argument register, which fills adViews and listeners with one fragment and a new
 * container. Both paths fill adTypes, which decides how load, pause and resume treat a code;
 * flush, clear and remove drop fragment and container entries. context is set only by registration
 * and is later used for error-message resource lookups, so getAdView and getAdViewList rely on an
 * earlier register.
 */
package ads.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import ad.control.AdEventDispatcher;
import ad.fullscreen.view.AdFragment;
import app.ad.enums.AdFormat;
import ads.util.PolyLogger;
import d.a.a.a.error.AdException;
import d.a.a.a.error.AdRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdManager {
	/**
	 * Type of each registered code from either register path; a missing entry makes load, pause
	 * and resume only log in debug mode.
	 */
	private static Map<String, AdType> adTypes = new HashMap<>();
	/**
	 * One fragment per code, filled only by the four-argument register; show, showAd and
	 * interstitial-style load read it.
	 */
	private static Map<String, AdFragment> adViews = new HashMap<>();
	/**
	 * Fragment lists per code from registerInternal; getAdViewList treats an empty list the same
	 * as a missing one.
	 */
	private static Map<String, List<AdFragment>> adViewLists = new HashMap<>();
	/**
	 * Container made for each interstitial-style code; showAd detaches the code's fragment from
	 * it.
	 */
	private static Map<String, PolymorphicAdsContainer> listeners = new HashMap<>();
	/**
	 * Containers per code from registerInternal; a container's position in its list is the index
	 * its fragment is shown under.
	 */
	private static Map<String, List<PolymorphicAdsContainer>> listenerLists = new HashMap<>();
	private static boolean enabled = true;
	private static boolean debug = false;
	/**
	 * Once true, setEnabled throws instead of changing enabled.
	 */
	private static boolean initStarted = false;
	/**
	 * When true, registerInternal only logs and adds no fragment.
	 */
	private static boolean initialized = false;
	private static boolean reserved = false;
	/**
	 * Last context passed to any register call; error paths read string resources through it.
	 */
	private static Context context;
	private static AdPosition position;

	/**
	 * Ad formats with numeric ids; getId feeds AdFormat.fromCode to pick a fragment's format and,
	 * in the four-argument register, serves as the fragment's index.
	 */
	public enum AdType {
		BANNER(1),
		INTERSTITIAL(10),
		POPUP(20),
		INFEED(30),
		SLIDE_IN(40),
		CAROUSEL(50),
		FORCE_MOVIE(60),
		PICTURE_IN_PICTURE_MOVIE(70),
		RECTANGLE_MOVIE(80),
		TWIN_PANEL(90),
		DOUBLE_SIZE_BANNER(100),
		RECTANGLE_BANNER(120);

		private int id;

		private AdType(int adId) {
			id = adId;
		}

		public int getId() {
			return id;
		}

		/**
		 * True for the five types registered without a container; any other type, including
		 * CAROUSEL and INFEED, reaches the final false.
		 */
		public static boolean isInterstitialType(AdType adType) {
			switch (adType) {
				case CAROUSEL:
				case INFEED:
					return false;

				case INTERSTITIAL:
				case POPUP:
				case SLIDE_IN:
				case FORCE_MOVIE:
				case PICTURE_IN_PICTURE_MOVIE:
					return true;
			}
			return false;
		}

		/**
		 * The four banner types; pause and resume also accept RECTANGLE_MOVIE besides these.
		 */
		public static boolean isBannerType(AdType adType) {
			switch (adType) {
				case BANNER:
				case TWIN_PANEL:
				case DOUBLE_SIZE_BANNER:
				case RECTANGLE_BANNER:
					return true;
			}
			return false;
		}
	}

	public enum AdPosition {
		LEFTTOP(0),
		RIGHTTOP(1),
		LEFTBOTTOM(2),
		RIGHTBOTTOM(3),
		;

		private int index;

		private AdPosition(int i) {
			index = i;
		}
	}

	/**
	 * Attaches a new fragment for the code to the container with containerId, unless every
	 * container already listed for the code matches it or init has finished. Example: the first
	 * call for code X with container 5 finds no list, so isScrollAdType stays true and the
	 * fragment is shown at index 0. A repeat with container 5 in an Activity of the same class
	 * leaves it false and only logs. A call with container 7 sets it true and adds that container
	 * at index 1.
	 */
	private static void registerInternal(Context context, String adCode, AdType adType, int containerId, AdTypeProvider adconnect) {
		boolean isScrollAdType = true;
		AdManager.context = context;
		if (AdType.isInterstitialType(adType)) {
			// Interstitial-style types have no container and must use the four-argument register;
			// here they end in an AdRuntimeException with a message from the named string
			// resource.
			int layoutid = context.getResources().getIdentifier("not_required_layout_error_for_app_developer", "string", AdManager.context.getPackageName());
			throw new AdRuntimeException(context.getString(layoutid));
		}
		adTypes.put(adCode, adType);
		List<PolymorphicAdsContainer> adContainers = listenerLists.get(adCode);
		// context must be an Activity whose layout holds a PolymorphicAdsContainer with
		// containerId, else the cast or the later getId call fails.
		PolymorphicAdsContainer currentLayout = ((Activity) context).findViewById(containerId);
		// A non-empty list starts isScrollAdType as false, so only a differing container found
		// below allows a new registration.
		if ((adContainers == null) || (adContainers.isEmpty())) {
			adContainers = new ArrayList<>();
		} else {
			isScrollAdType = false;
		}
		Iterator<PolymorphicAdsContainer> iterator = adContainers.iterator();
		// A container that differs from the current one (by id or activity) allows a new registration.
		while (iterator.hasNext()) {
			FrameLayout polymorphicAdsContainer = iterator.next();
			// Activities are compared by simple class name, not by instance, so a recreated
			// Activity of the same class counts as the same place.
			if (polymorphicAdsContainer.getId() != currentLayout.getId()
					|| !((Activity) polymorphicAdsContainer.getContext()).getClass().getSimpleName().equals(((Activity) currentLayout.getContext()).getClass().getSimpleName())) {
				isScrollAdType = true;
				break;
			}
		}
		// When init has finished, this logs the type and the resource message and skips
		// registration, even for a new container.
		if ((!isScrollAdType) || (isInitialized())) {
			PolyLogger.logInfo(AdManager.context, "++ PolymorphicAds AdType : " + adType.name());
			int strid = AdManager.context.getResources().getIdentifier("already_finished_init_for_developer", "string", AdManager.context.getPackageName());
			PolyLogger.logInfoResource(AdManager.context, strid);
		} else {
			// Options, when given, configure the builder before build, as in the four-argument
			// register.
			AdFragment.AdFragmentBuilder builder = new AdFragment.AdFragmentBuilder(adCode, AdFormat.fromCode(adType.getId()));
			if (adconnect != null) {
				adconnect.setUp(builder);
			}

			// findAdViews yields null for a code without fragments, and an empty list is then
			// started.
			List<AdFragment> adViewList = findAdViews(adCode);
			AdFragment adView = builder.build();
			adView.setAdUnitType(adType);
			if ((adViewList == null) || (adViewList.isEmpty())) {
				adViewList = new ArrayList<>();
			}
			for (int index = 0; index < adViewList.size(); index++) {
				if (adViewList.get(index).getAdUnitType() == adView.getAdUnitType()) {
					adViewList.remove(index);
				}
			}
			adViewList.add(adView);
			adViewLists.put(adCode, adViewList);
			adContainers.add(currentLayout);
			AdEventDispatcher.setAdType(adCode, adType);
			// The index is the container's position in this code's list, 0 for the first, so
			// several containers of one code get distinct indexes.
			currentLayout.showAdFragmentById(adView, adContainers.indexOf(currentLayout));
			listenerLists.put(adCode, adContainers);
		}
	}

	/**
	 * Must run before init starts: once initStarted is true it throws an AdRuntimeException with a
	 * resource message.
	 */
	public static void setEnabled(boolean enable) {
		if (initStarted) {
			int layoutid = context.getResources().getIdentifier("required_set_test_mode_before_init", "string", context.getPackageName());
			throw new AdRuntimeException(context.getString(layoutid));
		}
		enabled = enable;
	}

	public static boolean getEnabled() {
		return enabled;
	}

	public static boolean getDebug() {
		return debug;
	}

	public static void setDebug(boolean enable) {
		debug = enable;
	}

	/**
	 * Setting this to true makes later registerInternal calls log and register nothing.
	 */
	public static void setInitialized(boolean enable) {
		initialized = enable;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean getInitialized() {
		return initialized;
	}

	public static AdPosition getPosition() {
		return position;
	}

	public static void setPosition(AdPosition adPosition) {
		position = adPosition;
	}

	public static void register(Context context, String adCode, AdType adType, int containerId) {
		registerInternal(context, adCode, adType, containerId, null);
	}

	/**
	 * Registers an ad into the container with the given id with the host's options for its format
	 * (infeed layout and image).
	 */
	public static void register(Context context, String adCode, AdType adType, int containerId, AdTypeProvider options) {
		registerInternal(context, adCode, adType, containerId, options);
	}

	/**
	 * Registers an interstitial type (interstitial, popup, slide-in, force movie, picture in picture
	 * movie) in the given Activity: it takes no layout container, its fragment is added to the
	 * Activity without a view. The options (interval, skip count, display time) may be null. load
	 * requests its ad, show shows it.
	 */
	public static void register(Context context, String adCode, AdType adType, AdTypeProvider options) {
		AdManager.context = context;
		AdFragment.AdFragmentBuilder builder = new AdFragment.AdFragmentBuilder(adCode, AdFormat.fromCode(adType.getId()));
		if (options != null) {
			options.setUp(builder);
		}
		AdFragment adView = builder.build();
		adView.setAdUnitType(adType);
		// Each call makes a new container, replacing any earlier one stored for the code in
		// listeners.
		PolymorphicAdsContainer container = new PolymorphicAdsContainer(context);
		adTypes.put(adCode, adType);
		// A repeated register for the same code replaces the stored fragment, so show and load
		// reach only the latest.
		adViews.put(adCode, adView);
		listeners.put(adCode, container);
		AdEventDispatcher.setAdType(adCode, adType);
		// One fragment tag per type, apart from the containers' indexes.
		container.showAdFragmentById(adView, adType.getId());
	}

	/**
	 * Shows the interstitial type ad of the code once its ad is loaded; it may be shown again.
	 */
	public static void show(String adCode) {
		// getAdView throws AdException when adViews has no fragment for the code, as for a
		// container-registered code; it is printed, not passed on.
		try {
			getAdView(adCode).showAd();
		} catch (AdException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Detaches each of the code's fragments from every container in its list, then drops its
	 * entries. A code with no fragment list is treated as interstitial-style and handed to showAd.
	 */
	public static void flush(String adCode) {
		List<AdFragment> adViewList = findAdViews(adCode);
		if ((adViewList == null) || (adViewList.size() < 1)) {
			showAd(adCode);
			return;
		}
		Iterator<AdFragment> itlist = adViewList.iterator();
		while (itlist.hasNext()) {
			AdFragment adView = itlist.next();
			List<PolymorphicAdsContainer> containers = listenerLists.get(adCode);
			// An empty container list leaves the loop early, but clear below still runs.
			if ((containers == null) || (containers.size() < 1)) {
				break;
			}
			Iterator<PolymorphicAdsContainer> itContainer = containers.iterator();
			while (itContainer.hasNext()) {
				PolymorphicAdsContainer container = itContainer.next();
				container.removeAdFragment(adView);
			}
		}
		// adTypes keeps the code's type, so a later load still finds the code and only fails
		// inside getAdViewList.
		clear(adCode);
	}

	/**
	 * A null type always takes the branch of remove that drops both lists.
	 */
	public static void clear(String adCode) {
		remove(adCode, null);
	}

	/**
	 * For RECTANGLE_MOVIE the container list is emptied in place and the fragment list is kept;
	 * any other type, or null, removes both lists. adViews and listeners are dropped either way,
	 * adTypes never.
	 */
	public static void remove(String adCode, AdType adType) {
		adViews.remove(adCode);
		listeners.remove(adCode);
		if ((adType != null) && (adType == AdType.RECTANGLE_MOVIE)) {
			listenerLists.get(adCode).clear();
		} else {
			adViewLists.remove(adCode);
			listenerLists.remove(adCode);
		}
	}

	/**
	 * Interstitial-style codes only load their single fragment and wait for show, while container
	 * types load and at once show each fragment in their list.
	 */
	public static void load(String adCode) {
		AdType adType = (AdType) adTypes.get(adCode);
		if (adType == null) {
			if (getDebug()) {
				Log.d("ERROR", "PolyLog: load \u521d\u671f\u5316\u304c\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002 : " + adCode);
			}
		} else if (AdType.isInterstitialType(adType)) {
			AdFragment adView;
			try {
				adView = getAdView(adCode);
				adView.loadAd();
			} catch (AdException exception) {
				exception.printStackTrace();
			}
		} else {
			try {
				Iterator<AdFragment> itlist = getAdViewList(adCode).iterator();
				while (itlist.hasNext()) {
					AdFragment adView = itlist.next();
					adView.loadAd();
					adView.showAd();
				}
			} catch (AdException exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Only banner types and RECTANGLE_MOVIE may be paused; any other registered type throws an
	 * AdRuntimeException, and an unknown code only logs in debug mode.
	 */
	public static void pause(String adCode) {
		int resourceId;
		AdType adType = (AdType) adTypes.get(adCode);
		if (adType == null) {
			if (getDebug()) {
				Log.d("ERROR", "PolyLog: pause \u521d\u671f\u5316\u304c\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002 : " + adCode);
			}
		} else if ((AdType.isBannerType(adType)) || (AdType.RECTANGLE_MOVIE == adType)) {
			try {
				Iterator<AdFragment> itlist = getAdViewList(adCode).iterator();
				while (itlist.hasNext()) {
					AdFragment adView = itlist.next();
					adView.resumeAd();
				}
			} catch (AdException exception) {
				exception.printStackTrace();
			}
		} else {
			resourceId = context.getResources().getIdentifier("not_make_sense_call_pause_error_for_app_developer", "string", context.getPackageName());
			throw new AdRuntimeException(context.getString(resourceId));
		}
	}

	/**
	 * Accepts the same types as pause; any other registered type throws an AdRuntimeException with
	 * its own resource message.
	 */
	public static void resume(String adCode) {
		int resourceId;
		AdType adType = (AdType) adTypes.get(adCode);
		if (adType == null) {
			if (getDebug()) {
				Log.d("ERROR", "PolyLog: resume \u521d\u671f\u5316\u304c\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002 : " + adCode);
			}
		} else if ((AdType.isBannerType(adType)) || (AdType.RECTANGLE_MOVIE == adType)) {
			try {
				Iterator<AdFragment> itlist = getAdViewList(adCode).iterator();
				while (itlist.hasNext()) {
					AdFragment adView = itlist.next();
					adView.stopAd();
				}
			} catch (AdException exception) {
				exception.printStackTrace();
			}
		} else {
			resourceId = context.getResources().getIdentifier("not_make_sense_call_resume_error_for_app_developer", "string", context.getPackageName());
			throw new AdRuntimeException(context.getString(resourceId));
		}
	}

	/**
	 * Detaches the interstitial-style fragment from its container and clears the code; it returns
	 * quietly, clearing nothing, when either is missing.
	 */
	private static void showAd(String adCode) {
		AdFragment adView = findAdView(adCode);
		if (adView == null) {
			return;
		}
		PolymorphicAdsContainer polymorphicContainer = listeners.get(adCode);
		if (polymorphicContainer == null) {
			return;
		}
		polymorphicContainer.removeAdFragment(adView);

		clear(adCode);
	}

	/**
	 * Turns AdException into null for callers that treat an unregistered code as a normal case.
	 */
	private static AdFragment findAdView(String adCode) {
		AdFragment adView = null;
		try {
			adView = getAdView(adCode);
		} catch (AdException exception) {
			// not registered: callers handle null
		}
		return adView;
	}

	private static List<AdFragment> findAdViews(String adCode) {
		List<AdFragment> adView = null;
		try {
			adView = getAdViewList(adCode);
		} catch (AdException exception) {
			// not registered: callers handle null
		}
		return adView;
	}

	/**
	 * Throws AdException with the not_found_ad_view message; context must already be set by a
	 * register call.
	 */
	private static AdFragment getAdView(String adCode) throws AdException {
		AdFragment adView = adViews.get(adCode);
		if (adView == null) {
			int resourceId = context.getResources().getIdentifier("not_found_ad_view", "string", context.getPackageName());
			throw new AdException(context.getString(resourceId));
		}
		return adView;
	}

	private static List<AdFragment> getAdViewList(String adCode) throws AdException {
		List<AdFragment> adViewlist = adViewLists.get(adCode);
		// An empty list counts as missing too, so callers that iterate the result never get zero
		// fragments.
		if (adViewlist == null || adViewlist.isEmpty()) {
			int resourceId = context.getResources().getIdentifier("not_found_ad_view", "string", context.getPackageName());
			throw new AdException(context.getString(resourceId));
		}
		return adViewlist;
	}
}
