/*
 * Result contract filled by a parser: numeric state and message.
 */
package ad.request;

public interface StatusHolder
{
    void setState(int state);

    void setMessage(String message);

    String getMessage();
}
