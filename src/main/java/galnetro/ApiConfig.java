package galnetro;

public class ApiConfig {
    /**
     * The API url, set from the base info at sign-in; ApiRequest paths are taken under it.
     */
    public static String apiUrl;
}
