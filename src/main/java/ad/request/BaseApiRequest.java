/*
 * Base request type holding the idfa, which subclass constructors set directly.
 */
package ad.request;

public class BaseApiRequest implements ApiRequest {

	protected String idfa;
	
	public BaseApiRequest(){}

	public String getIdfa() {
		return idfa;
	}
	
}
