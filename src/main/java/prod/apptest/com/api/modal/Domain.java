package prod.apptest.com.api.modal;

/** One web line of the merchant's route list, as the route server sends it: {"url": "..."}. */
public class Domain {
    private String url;

    public String getUrl() {
        return url;
    }
}
