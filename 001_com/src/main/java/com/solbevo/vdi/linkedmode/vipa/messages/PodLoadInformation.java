package com.solbevo.vdi.linkedmode.vipa.messages;

/**
 * POJO which provides information for each pod related to the load information.
 */
public class PodLoadInformation {

  /** The id of the pod. */
  private String podId;
  
  /** The load index of the pod. */
  private double loadIndex;
  
  /** The site of the pod. */
  private String siteId;
  
  /**
   * Default constructor.
   */
  public PodLoadInformation() {
      // All fields keep their defaults: both ids are null and loadIndex is 0.0 until the setters
      // run.
      super();
  }
  
  /**
   * Constructor.
   *
   * @param podId The pod ID
   * @param loadIndex The pod's load index
   * @param siteId the site id that the pod belongs to.
   */
  public PodLoadInformation(final String podId, final double loadIndex, final String siteId) {
    // No checks are made. Null ids and any double value, including NaN, are stored exactly as
    // given.
    this.podId = podId;
    this.siteId = siteId;
    this.loadIndex = loadIndex;
  }
  
  /**
   * Get the pod id.
   *
   * @return the pod id for this load index object.
   */
  public String getPodId() {
      return this.podId;
  }
  
  /**
   * Set the pod id.
   *
   * @param id  the pod id for this load index object.
   */
  public void setPodId(final String id) {
    this.podId = id;
  }
  
  /**
   * Get the load index for this pod.
   *
   * @return the load index for this pod.
   */
  public double getLoadIndex() {
      return this.loadIndex;
  }
  
  /**
   * Set the load index for this pod.
   *
   * @param loadIndex  the load index for this pod.
   */
  public void setLoadIndex(final double loadIndex) {
    this.loadIndex = loadIndex;
  }
  
  /**
   * Get the site id.
   *
   * @return the site id for this pod.
   */
  public String getSiteId() {
      return this.siteId;
  }
  
  /**
   * Set the site id.
   *
   * @param id  the site id for this pod.
   */
  public void setSiteId(final String id) {
    this.siteId = id;
  }

    @Override
    public String toString() {
      // All three fields are printed, and a null id shows as the text "null".
      return "PodLoadInformation [podId=" + podId + ", loadIndex="
              + loadIndex + ", siteId=" + siteId + "]";
    }
}
