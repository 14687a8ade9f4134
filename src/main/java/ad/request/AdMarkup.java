/*
 * Parses an ad markup string into asset, action and tracker objects by plain string splitting
 * rather than an XML parser. The constructor runs parseMarkup at once, which cuts the Assets,
 * Actions and Trackers sections out of the whole string. It then hands each element's text to an
 * inner class whose parse method fills its public fields. The layout is fixed by position: two
 * images, one video, four text elements, one action and two trackers, in that order. A missing
 * section or element throws an array index exception, and a non-numeric size throws
 * NumberFormatException.
 */
package ad.request;

public class AdMarkup {
	
	public ImageAsset primaryImage;
	public ImageAsset secondaryImage;
	public VideoAsset video;
	public TextAsset headline;
	public TextAsset body;
	public TextAsset callToAction;
	public TextAsset advertiser;
	
	public ActionTag action;
	
	public TrackerTag impressionTracker;
	public TrackerTag clickTracker;
	
	private String markup;

	public AdMarkup(String markup) {
		this.markup = markup;
		
		parseMarkup(markup);
	}
	
	private void parseMarkup(String markup) {
		String[] fragments = null;
		
		// Parse assets
		String assets = markup.split("<Assets>", 0)[1].trim();
		assets = assets.split("</Assets>", 0)[0].trim();
		
		// Splitting on the closing tag keeps each element's opening tag and content together,
		// without the end tag. Piece 2 holds the rest of the section, starting with the video.
		fragments = assets.split("</Image>", 0);
		String primaryImageAsset = fragments[0].trim();
		String secondaryImageAsset = fragments[1].trim();
		primaryImage = new ImageAsset(primaryImageAsset);
		secondaryImage = new ImageAsset(secondaryImageAsset);
		
		// The remainder after the video feeds the text split, so within Assets the order must be
		// images, then video, then texts.
		fragments = fragments[2].split("</Video>", 0);
		String videoAsset = fragments[0].trim();
		video = new VideoAsset(videoAsset);
		
		fragments = fragments[1].split("</Text>", 0);
		String headlineAsset = fragments[0].trim();
		String bodyAsset = fragments[1].trim();
		String callToActionAsset = fragments[2].trim();
		String advertiserAsset = fragments[3].trim();
		headline = new TextAsset(headlineAsset);
		body = new TextAsset(bodyAsset);
		callToAction = new TextAsset(callToActionAsset);
		advertiser = new TextAsset(advertiserAsset);
		
		// Parse action
		String actions = markup.split("<Actions>", 0)[1];
		actions = actions.split("</Actions>", 0)[0];
		fragments = actions.split("</Action>", 0);
		String actionTag = fragments[0].trim();
		action = new ActionTag(actionTag);
		
		// Parse trackers
		String trackers = markup.split("<Trackers>", 0)[1];
		trackers = trackers.split("</Trackers>", 0)[0];
		fragments = trackers.split("</Tracker>", 0);
		String impressionTracker = fragments[0].trim();
		String clickTracker = fragments[1].trim();
		this.impressionTracker = new TrackerTag(impressionTracker);
		this.clickTracker = new TrackerTag(clickTracker);
	}
	
	public class TextAsset {
		public String text;
		
		public TextAsset(String description) {
			parse(description);
		}
		
		/**
		 * Everything after the first '>' is kept as the text, e.g. <Text type="headline">Buy now
		 * gives "Buy now".
		 */
		private void parse(String description) {
			String[] fragments = description.split(">", 0);
			String propText = fragments[0];
			String[] props = propText.split(" ", 0);
			text = fragments[1];
		}
	}
	
	public class ImageAsset {
		public int width;
		public int height;
		public String url;
		
		public ImageAsset(String description) {
			parse(description);
		}
		
		/**
		 * Width and height are taken by position from the fourth and fifth space-separated tokens
		 * of the opening tag, with quotes removed. For example, <Image id="1" type="main"
		 * width="300" height="250" gives 300 and 250. The URL is the text between the second '['
		 * and the first ']' after the tag, so <![CDATA[u]]> yields u.
		 */
		private void parse(String description) {
			String[] fragments = description.split(">", 0);
			String propText = fragments[0];
			String[] props = propText.split(" ", 0);
			String temp = props[3].split("=", 0)[1].replaceAll("\"", "");
			width = Integer.parseInt(temp);
			temp = props[4].split("=", 0)[1].replaceAll("\"", "");
			height = Integer.parseInt(temp);
			fragments = fragments[1].split("]", 0);
			url = fragments[0].split("\\[", 0)[2];
		}
	}
	
	public class VideoAsset {
		public int width;
		public int height;
		public String url;
		
		public VideoAsset(String description) {
			parse(description);
		}
		
		/**
		 * Follows the same positional rules as ImageAsset: the fourth and fifth tag tokens give
		 * width and height, and the URL lies between the second '[' and the first ']'.
		 */
		private void parse(String description) {
			String[] fragments = description.split(">", 0);
			String propText = fragments[0];
			String[] props = propText.split(" ", 0);
			String temp = props[3].split("=", 0)[1].replaceAll("\"", "");
			width = Integer.parseInt(temp);
			temp = props[4].split("=", 0)[1].replaceAll("\"", "");
			height = Integer.parseInt(temp);
			fragments = fragments[1].split("]", 0);
			url = fragments[0].split("\\[", 0)[2];
		}
	}
	
	public class ActionTag {
		
		public String url;
		
		public ActionTag(String description) {
			parse(description);
		}
		
		/**
		 * Only the URL is read, using the same bracket rule as the assets, and the tag's
		 * attributes are ignored.
		 */
		private void parse(String description) {
			String[] fragments = description.split(">", 0);
			fragments = fragments[1].split("]", 0);
			url = fragments[0].split("\\[", 0)[2];
		}
	}
	
	public class TrackerTag {
		
		public String url;
		
		public TrackerTag(String description) {
			parse(description);
		}
		
		/**
		 * Uses the same bracket rule as ActionTag and ignores the attributes.
		 */
		private void parse(String description) {
			String[] fragments = description.split(">", 0);
			fragments = fragments[1].split("]", 0);
			url = fragments[0].split("\\[", 0)[2];
		}
	}
}
