// Stand-in for the MQTT device-channel client: keeps the product flavour it is set to; no broker here.
package lib.zte.router.net.mqtt;

public class MQTTClient {
    private static String flavor;

    public static void setflavor(String flavor) {
        MQTTClient.flavor = flavor;
    }
}
