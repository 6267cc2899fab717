package com.cyrilia.keygensh;

/**
 * This is internal object.
 * 
 */
public class KeygenMachine {

  /**
   * Reset sets this back to null.
   */
  private String id; // ID of the machine. Null means there is no machine
  private String nextHeartBeat; // at what point of time we need to renew the machine

  private RestResponse creationResponse; // what was the response to creation call

  public KeygenMachine(String id, String nextProcessHeartBeat, RestResponse creationResponse) {
    this.id = id;
    this.nextHeartBeat = nextProcessHeartBeat;
    this.creationResponse = creationResponse;
  }

  public KeygenMachine(RestResponse creationResponse) {
    this.creationResponse = creationResponse;
    // Throws NullPointerException if the response carries no data or attributes.
    this.nextHeartBeat = creationResponse.getData().getAttributes().getNextHeartbeat();
    this.id = creationResponse.getData().getId();
  }

  public KeygenMachine() {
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
      // The ping is expected to update this object's nextHeartBeat; the check below re-reads it,
      // so a failed ping still yields false.
      license.pingMachineHeartBeat();
    }

    return Utils.getSecondsTill(getNextHeartBeat()) > 0;
  }

  public String getId() {
    return id;
  }

  /**
   * Time of the next heartbeat, by which we have to ping this machine
   * 
   * @return next heartbeat time
   */
  public String getNextHeartBeat() {
    return nextHeartBeat;
  }

  public void setNextHeartBeat(String nextProcessHeartBeat) {
    this.nextHeartBeat = nextProcessHeartBeat;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Clears identity and schedule but keeps the creation response.
   */
  public void reset() {
    this.id = null;
    this.nextHeartBeat = null;
  }

}
