// Stands in for Sakai: kernel-impl's AdditionalHibernateMappings (not on Maven Central), under its Sakai name.
// A pack declares its Hibernate mappings with a bean of this type; the host's session factory maps them.
package org.sakaiproject.springframework.orm.hibernate;

import org.hibernate.cfg.Configuration;

public interface AdditionalHibernateMappings {

    void processConfig(Configuration config);
}
