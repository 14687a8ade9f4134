/*
 * Marker type for request objects passed to ApiParser.buildRequestJson, with no members.
 */
package ad.request;

public interface ApiRequest {

}
