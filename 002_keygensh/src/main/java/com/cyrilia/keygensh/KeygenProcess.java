package com.cyrilia.keygensh;

/**
 * This is internal object.
 * 
 */
public class KeygenProcess {

  private String id; // ID of the process. Null means there is no process
  private String nextHeartBeat; // at what point of time we need to renew the process

  private RestResponse creationResponse; // what was the response to creation call

  public KeygenProcess(String id, String nextProcessHeartBeat, RestResponse creationResponse) {
    this.id = id;
    this.nextHeartBeat = nextProcessHeartBeat;
    this.creationResponse = creationResponse;
  }

  public KeygenProcess(RestResponse creationResponse) {
    this.creationResponse = creationResponse;
    // Throws NullPointerException if the response carries no data or attributes.
    this.nextHeartBeat = creationResponse.getData().getAttributes().getNextHeartbeat();
    this.id = creationResponse.getData().getId();
  }

  public KeygenProcess() {
  }

  /**
   * We make sure this object is correct and still valid. Otherwise we update it from Keygen server
   */
  public boolean isHeartBeatValid(ProductLicense license) {
    // Offline licenses never expire by heartbeat here, so no ping is attempted.
    if (license.isOfflineMode()) {
      return true;
    }

    boolean heartBeatValid = Utils.getSecondsTill(getNextHeartBeat()) > 0;
    if (!heartBeatValid) {
      // The ping is expected to update nextHeartBeat; re-reading it below means a failed ping
      // still returns false.
      license.pingProcessHeartBeat();
    }

    return Utils.getSecondsTill(getNextHeartBeat()) > 0;
  }


  public String getId() {
    return id;
  }

  /**
   * Time of the next heartbeat, by which we have to ping this process
   * 
   * @return next heartbeat time
   */
  public String getNextHeartBeat() {
    return nextHeartBeat;
  }

  public void setNextHeartBeat(String nextProcessHeartBeat) {
    this.nextHeartBeat = nextProcessHeartBeat;
  }

  /**
   * Clears identity and schedule but keeps the creation response.
   */
  public void reset() {
    this.id = null;
    this.nextHeartBeat = null;
  }

}
