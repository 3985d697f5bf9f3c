// Stands in for Sakai: kernel-impl's AdditionalHibernateMappingsImpl (not on Maven Central), under its Sakai
// name: property mappingResources, the classpath names of a pack's hbm.xml files.
package org.sakaiproject.springframework.orm.hibernate.impl;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.sakaiproject.springframework.orm.hibernate.AdditionalHibernateMappings;

public class AdditionalHibernateMappingsImpl implements AdditionalHibernateMappings {

    private List<String> mappingResources = new ArrayList<String>();

    public void setMappingResources(List<String> mappingResources) {
        this.mappingResources = mappingResources;
    }

    @Override
    public void processConfig(Configuration config) {
        for (String resource : mappingResources)
            config.addResource(resource);
    }
}
