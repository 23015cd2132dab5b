// Stand-in for the host framework's page element base: the host calls init, then doGet or doPost, per request.
package is.hugvit.bird;

public abstract class WebElementBase {

	public void init(WebContext context) throws BirdException {
	}

	public void doGet(WebContext context) throws BirdException {
	}

	public void doPost(WebContext context) throws BirdException {
	}
}
