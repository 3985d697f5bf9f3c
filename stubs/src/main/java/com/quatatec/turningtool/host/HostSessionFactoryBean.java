// Stands in for Sakai: the host's global Hibernate session factory (Sakai's GlobalSessionFactory), which
// also maps the resources of every AdditionalHibernateMappings bean of the context, as Sakai's does.
package com.quatatec.turningtool.host;

import org.hibernate.cfg.Configuration;
import org.sakaiproject.springframework.orm.hibernate.AdditionalHibernateMappings;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

public class HostSessionFactoryBean extends LocalSessionFactoryBean implements ApplicationContextAware {

    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    @Override
    protected void postProcessMappings(Configuration config) {
        for (AdditionalHibernateMappings mappings : context.getBeansOfType(AdditionalHibernateMappings.class, false, false).values())
            mappings.processConfig(config);
    }
}
