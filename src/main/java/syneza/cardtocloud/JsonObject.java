/*
 * Objects that build their own JSON text, which the JavaScript invoker inserts unquoted.
 */
package syneza.cardtocloud;

public interface JsonObject
{
	public String toJson();
}
