package com.solbevo.vdi.broker.servlets;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

/**
 * Keeps the current ServletContext in a static field for code that cannot reach it otherwise. It
 * is null before initialization and after destruction.
 */
public class FaviconListener implements ServletContextListener {
    private static ServletContext servletContext;

    /**
     * Get the servletContext.
     *
     * @return a ServletContext instance.
     */
    public static ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Set servletContext when the context is initialized.
     */
    public void contextInitialized(final ServletContextEvent contextEvent) {
        servletContext = contextEvent.getServletContext();
    }

    /**
     * Clear servletContext when the context is destroyed.
     */
    public void contextDestroyed(final ServletContextEvent contextEvent) {
        servletContext = null;
    }

}
