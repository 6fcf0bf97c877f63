package net.calvero.modules.properOps;

/**
 * Sets up the JMS connection of a {@link ManagementFilter} away from the servlet container's
 * init thread, as connecting retries for as long as JMS cannot be reached.
 */
class ConnectionThread extends Thread {

  private final ManagementFilter filter;

  ConnectionThread(ManagementFilter filter) {
    super("ManagementFilter-JMSConnect");
    // A connection still being retried must not keep the server from shutting down.
    setDaemon(true);
    this.filter = filter;
  }

  @Override
  public void run() {
    this.filter.connect();
  }
}
