/*
 * Registers the device tool endpoints: translator discovery and its unit lists, connection and
 * IP-range probes, relay, sensor, IR-learning and network settings of GC devices, raw command
 * passthrough, lookups against a cloud IR database, and saving of GC and listener devices. Each
 * handler reads path parameters, query parameters or a JSON body and hands off to the device
 * discovery, network, TCP send or listener services. The unit-list endpoints answer only while the
 * director's discoverer service reports a running search. They also swap MAC text for saved
 * aliases and persist the rewritten units.
 */
package com.valleto.director.api2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.domains.Listener;
import com.valleto.common.domains.ListenerManager;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.command.CommandRouter;
import com.valleto.director.domains.GCDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.URIUtil;

import static spark.Spark.get;
import static spark.Spark.post;

public class GcRoutes extends ApiBase{

    /**
     * Used only by the listener-device listing to turn each stored listener value into a GCDevice,
     * so that endpoint returns the same shape as the GC device list.
     */
    ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * All routes are added to Spark's global route table inside this constructor, so building a
     * second instance registers the same paths again.
     */
    public GcRoutes() {
        get("/api/v2/tools/discoverTranslatorItach", (req, res) ->
                director.getItachDiscovererService().startDiscovery());

        get("/api/v2/tools/discoverTranslatorAllItach", (req, res) ->
                director.getItachDiscovererService().startDiscovery());

        get("/api/v2/tools/stopItachTranslatorDiscovery", (req, res) -> {
            // Only clears the keep-listening flag and returns true at once; it does not wait for
            // the search to end.
            director.getItachDiscovererService().setKeepListening(false);
            return true;
        });

        get("/api/v2/tools/translatorItachUnits", (req, res) -> {
            // Units are served only while a search runs; otherwise the body is the JSON object
            // {"errorMessage":"notConnected"}. Both branches return text already turned into JSON,
            // so no transformer is passed here.
            if (director.getItachDiscovererService().isItachSearchRunning()) {
                return Utils.writeJson(deviceDiscoveryService.getTranslatoriTachUnits());
            }else {
                Map map = new HashMap();
                map.put("errorMessage","notConnected");
                return Utils.writeJson(map);
            }
        });

        get("/api/v2/tools/translatorItachUnitObjects/:type", (req, res) -> {
            // Spark accepts the parameter name with or without its leading colon, so ":type" and
            // "type" read the same value.
            String type = req.params(":type");
            if (director.getItachDiscovererService().isItachSearchRunning()) {
                Map<String, Map<String, String>> translatoriTachUnit = deviceDiscoveryService.getTranslatoriTachUnitObjects();
                // replace the MAC in each unit's display text with the saved alias
                if (Utils.checkEquals(type, "listener")) {
                    // Listener devices are looked up by the same key as the units, and the alias
                    // replaces that key inside the display text only when the listener's MAC
                    // equals the unit's "mac". For example, key "00:11", display "Unit 00:11" and
                    // alias "Lobby" give "Unit Lobby". Only the inner maps change, so writing
                    // while iterating the outer map is allowed.
                    Map map = ListenerManager.getInstance().getListenerDevices();
                    translatoriTachUnit.forEach((k, v) -> {
                        if (!Utils.checkNullEmpty(map.get(k))) {
                            Listener listener = (Listener) map.get(k);
                            Map unit = translatoriTachUnit.get(k);
                            if (Utils.checkEquals(listener.getMac(), unit.get("mac"))) {
                                translatoriTachUnit.get(k).put("display", translatoriTachUnit.get(k).get("display").replace(k, listener.getAlias()));
                            }
                        }
                    });
                    // The alias-rewritten units are written back through the listener manager
                    // before they are returned.
                    ListenerManager.getInstance().changeSavedDeviceFile(translatoriTachUnit);
                }else {
                    // For any other type the GC device list drives the loop. Each device's MAC is
                    // the unit key, and it is replaced by the device alias when the unit's "mac"
                    // matches.
                    List<GCDevice> deviceList = deviceDiscoveryService.getGcDevicesList();
                    deviceList.forEach(device ->{
                        if (!Utils.checkNullEmpty(translatoriTachUnit.get(device.getMac()))) {
                            Map unit = translatoriTachUnit.get(device.getMac());
                            if (Utils.checkEquals(unit.get("mac"), device.getMac())) {
                                translatoriTachUnit.get(device.getMac()).put("display", translatoriTachUnit.get(device.getMac()).get("display").replace(device.getMac(), device.getAlias()));
                            }
                        }
                    });
                    // The rewritten units are saved through the discovery service instead of the
                    // listener manager.
                    deviceDiscoveryService.changeSavedDeviceFile(translatoriTachUnit);
                }
                return Utils.writeJson(translatoriTachUnit);
            }else {
                Map map = new HashMap();
                map.put("errorMessage","notConnected");
                return Utils.writeJson(map);
            }
        });

        get("/api/v2/isDeviceInRange/:ip/:port", (req, res) -> {
            String ip = req.params(":ip");
            String port = req.params(":port");
            // checkConnection returns a map holding either "error" or "success". On error, the
            // configured controller gateway and subnet decide whether to report "invalidIpRange"
            // or pass the connection error through.
            Map map = networkService.checkConnection(ip,port);
            boolean ipInRange = true;
            if(map.containsKey("error")){
                ipInRange = networkService.checkIpRange(ip,configService.getStringValue("apiControllerGateway"),configService.getStringValue("apiControllerSubnet"));
                if(!ipInRange){
                    return "invalidIpRange";
                }else {
                    return map.get("error");
                }
            }
            return map.get("success");
        }, new JsonTransformer());

        get("/api/v2/gc/relayState/:relayCount/:ip/:port/:model", (req, res) -> {
            int relayCount = Utils.getInt(req.params(":relayCount"));
            String ip = req.params(":ip");
            String port = req.params(":port");
            String model = req.params(":model");

            return deviceDiscoveryService.getRelayState(relayCount,ip,port,model);
        });
        post("/api/v2/gc/setFlexToDefault", (req, res) -> {
            String ip = req.body();
            deviceDiscoveryService.setFlexToDefault(ip);
            // The flex device is reset by the discovery service, and an empty body means the call
            // returned.
            return "";
        });
        get("/api/v2/gc/getNetworkConfig/:ip/:model", (req, res) -> {
            String ip = req.params(":ip");
            String model = req.params(":model");

            return deviceDiscoveryService.getNetworkConfiguration(ip,model);
        });
        get("/api/v2/gc/configuration/:command", (req, res) -> {
            String command = req.params(":command");
            String result = CommandRouter.getInstance().parseCommand(command).handle();
            // retry once after a timeout
            if(result.contains("timeout")) {
                // After a reply containing "timeout" the command is sent once more after one
                // second. The second reply is used whatever it holds, and the retry is logged at
                // debug level.
                Thread.sleep(1000);
                result = CommandRouter.getInstance().parseCommand(command).handle();
                LogManager.logDebug("Recall command: " + command + " result: " + result);
            }
            // The literal text \x0D (backslash, x, 0, D, not a carriage-return character) and
            // everything after its last occurrence are cut off. For example "OK\x0D" becomes "OK",
            // and the result is then trimmed.
            result = result.contains("\\x0D")?result.substring(0,result.lastIndexOf("\\x0D")):result;
            LogManager.logInfo(command + " result : " + result);
            return result.trim();
        });

        get("/api/v2/gc/get/configuration/:ip/:type", (req, res) -> {
            String ip = req.params(":ip");
            String type = req.params(":type");
            return deviceDiscoveryService.getConfiguration(ip,type);
        });
        post("/api/v2/gc/saveConfiguration", (req, res) -> {
            String dataStr = req.body();
            Map data = Utils.readJson(dataStr, Map.class);
            return deviceDiscoveryService.updateSerialConnector2SL(data);
        });
        post("/api/v2/gc/saveDeviceConfiguration", (req, res) -> {
            String dataStr = req.body();
            return deviceDiscoveryService.saveDeviceConfiguration(dataStr);
        });

        post("/api/v2/gc/learnIr", (req, res) -> {
            String request = req.body();
            Map map = Utils.readJson(request, Map.class);
            String result = deviceDiscoveryService.changeLearnMode(map);
            // A null or empty result from the learn-mode change is sent as an empty string.
            return Utils.checkNullEmpty(result) ? "" : result;
        }, new JsonTransformer());

        get("/api/v2/gc/sensorNotifyValues/:ip/:port/:selectedIo", (req, res) -> {
            String ip = req.params(":ip");
            String port = req.params(":port");
            String selectedIo = req.params(":selectedIo");
            return deviceDiscoveryService.getSensorNotifyValues(ip,port,selectedIo);
        }, new JsonTransformer());

        get("/api/v2/gc/cloudDatabase/account/login", (req,res) ->{
            // Each cloud endpoint builds its URL by appending a fixed path to the configured
            // cloudDatabaseUrl. Here that gives base + "/account/login".
            String url = configService.getStringValue("cloudDatabaseUrl");
            url = url+ "/account/login";
            return deviceDiscoveryService.cloudDatabaseLogin(url);
        });

        get("/api/v2/gc/cloudDatabase/getBrandList", (req,res) ->{
            String url = configService.getStringValue("cloudDatabaseUrl");
            url += "/brands";
            return deviceDiscoveryService.getCloudData(url);
        });

        get("/api/v2/gc/cloudDatabase/getIRDeviceTypeList/:brand", (req,res) ->{
            String url = configService.getStringValue("cloudDatabaseUrl");
            // Jetty's encodePath percent-encodes characters not allowed in a path segment, so a
            // brand such as "Big TV" becomes "Big%20TV" before it goes into the URL.
            String brand = URIUtil.encodePath(req.params(":brand"));
            url = url + "/brands/"+brand+"/types";

            return deviceDiscoveryService.getCloudData(url);
        });

        get("/api/v2/gc/cloudDatabase/getIRModelList/:brand/:types", (req,res) ->{
            String url = configService.getStringValue("cloudDatabaseUrl");
            String brand = URIUtil.encodePath(req.params(":brand"));
            String types = URIUtil.encodePath(req.params(":types"));
            url = url + "/brands/"+brand+"/types/"+types+"/models";

            return deviceDiscoveryService.getCloudData(url);
        });

        get("/api/v2/gc/cloudDatabase/getIRFunctionsList", (req,res) ->{
            String url = configService.getStringValue("cloudDatabaseUrl");
            // The codeset is path-encoded, while the key is added to the query string as received,
            // together with output=direct.
            String codeset = URIUtil.encodePath(req.queryParams("codeset"));
            String key = req.queryParams("key");
            url = url + "/codesets/"+codeset+"?output=direct&apikey="+key;

            return deviceDiscoveryService.getCloudData(url);
        });


        post("/api/v2/gc/networkConfiguration", (req, res) -> {
            String dataStr = req.body();
            Map data = Utils.readJson(dataStr,Map.class);
            // The in-use check runs only when the requested "ip" differs from the device's current
            // "gcIp". If the network service reports the new address as taken, the message "IP
            // already Exists!" is returned and nothing is updated.
            if(!Utils.checkEquals(data.get("ip"),data.get("gcIp"))){
                if(networkService.checkIp((String) data.get("ip"))){
                    return "IP already Exists!";
                }
            }
            return deviceDiscoveryService.updateNetworkConfiguration(data);
        });
        // Same IP guard as the route above; only the update call differs for this model.
        post("/api/v2/gc/GC10012/networkConfiguration", (req, res) -> {
            String dataStr = req.body();
            Map data = Utils.readJson(dataStr,Map.class);
            if(!Utils.checkEquals(data.get("ip"),data.get("gcIp"))){
                if(networkService.checkIp((String) data.get("ip"))){
                    return "IP already Exists!";
                }
            }
            return deviceDiscoveryService.updateGC10012NetworkConfiguration(data);
        });

        post("/api/v2/gc/iTachFlexEthernet/networkConfiguration", (req, res) -> {
            String dataStr = req.body();
            Map data = Utils.readJson(dataStr,Map.class);
            if(!Utils.checkEquals(data.get("ip"),data.get("gcIp"))){
                if(networkService.checkIp((String) data.get("ip"))){
                    return "IP already Exists!";
                }
            }
            return deviceDiscoveryService.updateItachFlexEthernetNetworkConfiguration(data);
        });

        get("/api/v2/gc/ChangeRelayType/:index/:ip/:port/:type", (req, res) -> {
            int typeIndex = Utils.getInt(req.params(":index"));
            String ip = req.params(":ip");
            String port = req.params(":port");
            String type = req.params(":type");
            Map map = networkService.checkConnection(ip,port);
            boolean ipInRange = true;
            if(map.containsKey("error")){
                ipInRange = networkService.checkIpRange(ip,configService.getStringValue("apiControllerGateway"),configService.getStringValue("apiControllerSubnet"));
                if(!ipInRange){
                    // Unlike the range probe above, the out-of-range message here is the localized
                    // text from the language service, not the raw key.
                    return languageService.getString("invalidIpRange");
                }else {
                    return map.get("error");
                }
            }
            return deviceDiscoveryService.changeRelayType(typeIndex,ip,port,type);
        });
        post("/api/v2/gc/saveDevice",(req, res) -> {
            String request = req.body();
            GCDevice device = Utils.readJson(request, GCDevice.class);
            return deviceDiscoveryService.saveGcDeviceList(device);
        },new JsonTransformer());
        get("/api/v2/gc/getDevices",((req, res) -> deviceDiscoveryService.getGcDevicesList()),new JsonTransformer());
        post("/api/v2/gc/saveListenerDevice", (req,res) ->{

            String request = req.body();
            Map map = Utils.readJson(request, Map.class);
            ListenerManager.getInstance().saveListenerDeviceList(map);
            List list = new ArrayList();
            // After saving, the reply holds every listener device the manager keeps, not just the
            // saved one.
            ListenerManager.getInstance().getListenerDevices().forEach((k, v) -> list.add((Listener)v));
            return list;
        },new JsonTransformer());
        get("/api/v2/gc/getListenerDevices",((req, res) -> {
            List list = new ArrayList();
            // Jackson convertValue maps each listener onto a GCDevice by its properties, so the
            // reply matches the GC device list.
            ListenerManager.getInstance().getListenerDevices().forEach((k, v) -> list.add(jsonMapper.convertValue(v, GCDevice.class)));
            return list;
        }),new JsonTransformer());

        get("/api/v2/gc/removeDeviceConnection/:ip/:port", (req, res) -> {
            String ip = req.params(":ip");
            String port = req.params(":port");
            // The TCP send service is asked to drop its connection for this ip and port, and an
            // empty body is returned.
            director.getSendTcpService().removeConnection(ip,port);
            return "";
        });

        get("/api/v2/gc/flcRsMode", (req,res) -> {
            // The "data" query parameter must be a JSON object with string fields "url" and
            // "body", which are passed on to putData.
            Map dataMap = Utils.readJson(req.queryParams("data"), Map.class);
            return deviceDiscoveryService.putData((String) dataMap.get("url"),(String)dataMap.get("body"));
        });
    }
}
