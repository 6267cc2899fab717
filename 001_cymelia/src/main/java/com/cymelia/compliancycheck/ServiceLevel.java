/*
 * Compares a required number of calls with the calls achieved with and without tolerance, and
 * formats the outcome for display.
 */
package com.cymelia.compliancycheck;

public class ServiceLevel {

    private int request;
    private int calls;
    private int callsWithTolerance;
    
    public ServiceLevel(int request, int calls, int callsWithTolerance) {
        
        this.request = request;
        this.calls = calls;
        this.callsWithTolerance = callsWithTolerance;
    }

    public int getRequest() {
        return request;
    }

    public int getCalls() {
        return calls;
    }

    public int getCallsWithTolerance() {
        return callsWithTolerance;
    }
    
    public boolean isRispettatoSenzaTolleranza() {
        
        return calls >= request;
    }
    
    public boolean isRispettatoConTolleranza() {
        
        return callsWithTolerance >= request;
    }
    
    /**
     * Example with request 4: calls 3 and callsWithTolerance 5 give "3(-1+2)". Calls 6 give
     * "6(+2)" when mostraSurplus is true and "6" otherwise. Calls 4 always give "4".
     */
    public String getDescrizione(boolean mostraSurplus) {
        
        int toleranceEffect = callsWithTolerance - calls;
        
        return "" + calls + 
               ((calls >= request && (calls == request || !mostraSurplus)) ? "" :
                   "(" +
                        (calls > request ? "+" : "") +
                        (calls - request) +
                        (toleranceEffect > 0 ? "+" + toleranceEffect : "") +
                   ")");
    }
}
