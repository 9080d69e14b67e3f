// Stand-in for the Gson copy shaded inside the Presage library, written for this project from its callers; not the vendor's code.
// Hands on to com.google.gson.Gson (final, so wrapped rather than extended).
package shared_presage.com.google.gson;

public class Gson {

	private final com.google.gson.Gson gson = new com.google.gson.Gson();

	public String toJson(Object src) {
		return gson.toJson(src);
	}
}
