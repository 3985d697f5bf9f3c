// Stands in for Sakai: ServerConfigurationService over the properties Sakai's component manager read
// (bean org.sakaiproject.component.SakaiProperties: the kernel's defaults, then sakai.home/sakai.properties),
// and the LogConfigurationManager the component manager starts first.
package com.quatatec.turningtool.host;

import java.util.Properties;

import org.sakaiproject.component.api.ServerConfigurationService;
import org.sakaiproject.log.api.LogConfigurationManager;
import org.sakaiproject.util.SakaiProperties;

public class Config {

    private final Properties properties;

    public Config(SakaiProperties sakaiProperties) {
        this.properties = sakaiProperties.getProperties();
    }

    public ServerConfigurationService serverConfigurationService() {
        // Only these members answer. Any other ServerConfigurationService call, such as getInt,
        // throws, where Sakai's service would return a value.
        return new Answers("ServerConfigurationService")
                .on("getString", a -> properties.getProperty((String) a[0], a.length > 1 ? (String) a[1] : ""))
                .on("getBoolean", a -> {
                    String value = properties.getProperty((String) a[0]);
                    return value == null ? a[1] : Boolean.valueOf(value.trim());
                })
                .on("getServerName", a -> serverName())
                .on("getServerUrl", a -> serverUrl())
                .on("getPortalUrl", a -> serverUrl() + properties.getProperty("portalPath", "/portal"))
                // the component manager logs these counts once booted
                .on("getConfigData", a -> new Answers("ConfigData")
                        .on("getTotalConfigItems", b -> properties.size())
                        .on("getRegisteredConfigItems", b -> properties.size())
                        .as(ServerConfigurationService.ConfigData.class))
                .as(ServerConfigurationService.class);
    }

    private String serverName() {
        return properties.getProperty("serverName", "localhost");
    }

    private String serverUrl() {
        return properties.getProperty("serverUrl", "http://" + serverName() + ":8080");
    }

    /** Logging is commons-logging's here; nothing the project calls sets levels. */
    public LogConfigurationManager logConfigurationManager() {
        return new Answers("LogConfigurationManager").as(LogConfigurationManager.class);
    }
}
