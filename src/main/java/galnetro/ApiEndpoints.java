package galnetro;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

/**
 * The cloud's URLs. Set baseUrl before a CloudAuthHandler is built: its constructor builds the others from it.
 */
public class ApiEndpoints {
    public static String baseUrl = "http://localhost:8080/";

    public static String exchangeTokenUrl;
    public static String verifyUrl;
    public static String resetPasswordUrl;
    public static String signUpUrl;
    public static String loginUrl;
    public static String cloudConfigUrl;
    public static String baseInfoUrl;
    public static String appInfoUrl;
    public static String userExtraInfoUrl;

    /**
     * Sends the app key pair as x-appkey/x-appsecret headers, only when both are set.
     */
    static void addAppKey(IoTHttpRequest request, String appKey, String appKeySecret) {
        if (appKey != null && appKeySecret != null) {
            request.addHeader("x-appkey", appKey).addHeader("x-appsecret", appKeySecret);
        }
    }
}
