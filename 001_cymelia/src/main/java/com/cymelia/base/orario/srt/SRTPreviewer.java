package com.cymelia.base.orario.srt;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JOptionPane;

/**
 * Class that is used to preview changes to the running times of a train
 */
class SRTPreviewer {
	/**
	 * The underlying InterfacciaOrario
	 */
    private InterfacciaOrario io;
    /**
     * Id of the edited train
     */
    private IDTreno idTreno;
    /**
     * Stations list, one entry per pass of the train.
     * The index is the position - 1
     */
    private List<SRTTrainStationData> stationsList;
    /**
     * Map of timing links used by this previewer: the
     * key is the position of the first station of the relevant edge
     */
    private TreeMap<Integer, TimingLinkData> mapTimingLinks;
    
    /**
     * Constructor
     * @param io the InterfacciaOrario
     * @param idt id of the train to be viewed/edited
     */
    SRTPreviewer(InterfacciaOrario io, IDTreno idt) {
    	this.io = io;
    	this.idTreno = idt;
    	stationsList = new ArrayList<>();
    	mapTimingLinks = new TreeMap<>();
    	for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idt)) {
    		SRTTrainStationData tData = new SRTTrainStationData(io, idt, 
    				dpl.passaggio, null, null, null, null, null, dpl.orarioInterpolato);
    		stationsList.add(tData);
    	}
    }

    /**
     * Returns the list of stations of the preview
     * @return the list of stations of the preview
     */
    List<SRTTrainStationData> getStationsList() {
        return stationsList;
    }
    
    /**
     * Returns the current train id
     * @return the current train id
     */
    public IDTreno getIdTreno() {
    	return idTreno;
    }
    
    /**
     * Updates the preview to match the given SRTSolution
     * @param dns the DisplayNameSource (not used)
     * @param idTipoCodiceTiploc id of the Tiplocs to be considered
     * @param solution the solution to be applied
     * @param firstPass the first pass that can potentially be updated
     * @param lastPass the last pass that can potentially be updated
     */
    void updateSRT(DisplayNameSource dns, int idTipoCodiceTiploc, SRTSolution solution, 
    			int firstPass, int lastPass) {
    	//Remove old map timing links between first pass and last pass first
    	Set<Integer> passesToRemove = new HashSet<>();
    	for (int pass : mapTimingLinks.keySet()) {
    		if (pass >= firstPass && pass <= lastPass) {
    			passesToRemove.add(pass);
    		}
    	}
    	for (int pass : passesToRemove) {
    		mapTimingLinks.remove(pass);
    	}
    	
    	for (SRTEdge edge : solution.getEdges()) {
    		useTimingLinkAtPass(edge.toTimingLink(solution.getMaterial(), io, idTreno, 
    								idTipoCodiceTiploc), 
    				edge.getDepartureNode().getSRTLocation().getPosition(), 
    				idTipoCodiceTiploc, true
    		);
    	}
    }
    
    /**
     * Returns a list of integers, proportional to the input ones,
     * whose sum is equal to a new given sum
     * @param weightsList the input weight list
     * @param desiredSum the desired sum
     * @return a list of integers, proportional to the input ones,
     * whose sum is equal to the new given sum
     */
    public List<Integer> scaleIntegerList(List<Integer> weightsList, int desiredSum) {
    	int oldSum = 0;
    	int currentSum = 0;
    	List<Integer> newList = new ArrayList<>();
    	for (int prevNum : weightsList) {
    		oldSum += prevNum;
    	}
    	Map<Double, List<Integer>> mapArrotondamenti = new TreeMap<>();
    	int i = 0;
    	for (int prevNum : weightsList) {
    		// Each value is scaled by desiredSum / oldSum; for weights 1, 1, 1 and a sum of 10
    		// every entry becomes 3.33 and rounds to 3, leaving a shortfall of 1 that the loop
    		// below hands out. An empty list or weights summing to zero make the ratio infinite or
    		// NaN.
    		double newNum = prevNum * (((double) desiredSum) / oldSum);
    		int newRoundNum = (int) Math.round(newNum);
    		// Relative rounding error: positive when the value was rounded down, negative when
    		// rounded up. Indices with equal errors share one key. A weight of zero gives 0/0,
    		// which is NaN.
    		double round = (newNum - newRoundNum) / newNum;
    		if (!mapArrotondamenti.containsKey(round)) {
    			mapArrotondamenti.put(round, new ArrayList<>());
    		}
    		mapArrotondamenti.get(round).add(i);
    		currentSum += newRoundNum;
    		newList.add(newRoundNum);
    		i++;
    	}
    	// When the rounded total is too high, entries are taken from the largest error first; when
    	// too low, the ascending map starts from the smallest error. Reversing the map swaps which
    	// end is visited first.
    	if (currentSum > desiredSum) {
    		Map<Double, List<Integer>> mapArrotondamenti2 = new TreeMap<>(Collections.reverseOrder());
    		mapArrotondamenti2.putAll(mapArrotondamenti);
    		mapArrotondamenti = mapArrotondamenti2;
    	}
    	// Each pass moves the total one unit toward the target and removes the chosen index, so no
    	// index is adjusted twice while other indices are still available.
    	int addRem = currentSum < desiredSum ? 1 : -1;
    	Double chosenRound;
    	while (currentSum != desiredSum) {
    		chosenRound = null;
    		// Only the first key in the current order is used; the loop exits on the first
    		// iteration. If the map runs empty while the total is still off target, chosenRound
    		// stays null.
    		for (Double round : mapArrotondamenti.keySet()) {
    			chosenRound = round;
    			i = mapArrotondamenti.get(round).get(0);
        		newList.set(i, newList.get(i) + addRem);
        		currentSum += addRem;
        		break;
    		}
    		// The cast selects remove(Object), so it removes index i by value and not the element
    		// at position i.
    		mapArrotondamenti.get(chosenRound).remove((Integer) i);
    		if (mapArrotondamenti.get(chosenRound).isEmpty()) {
    			mapArrotondamenti.remove(chosenRound);
    		}
    	}
    	
    	return newList;
    }
    
    /**
     * Applies the preview to the associated train
     * @throws PermessiException if the assigned train is not writable
     */
    void applyPreviewToTrain() throws PermessiException {
    	for (SRTTrainStationData data : stationsList) {
			//If the interpolated fields have changed, set it
			if (data.hasChanges(stationsList) && data.getPosition() != 1
					&& data.getPosition() != stationsList.size()) {
				io.getTreni().setOrarioInterpolato(idTreno, data.getPosition(), data.isInterpolated());
			}
    	}
    	// i follows the list index, so i + 1 is the matching position in the train path and get(i)
    	// reads the corresponding path entry.
    	int i = 0;
		for (SRTTrainStationData data : stationsList) {
			//If the margins have changed, set the new one to the train. 
			if (data.hasChanges(stationsList)) {
				try {
					// The aggregated values are written first. The train path is re-read
					// afterwards, and any margin that is still null is then written as zero.
					io.getTreni().setTDPMinimo(idTreno, data.getPosition(), data.getAggregatedMrt(stationsList), true);
					io.getTreni().setTDPAdd(idTreno, data.getPosition(), data.getAggregatedAdditionalMargin(stationsList), true);
					io.getTreni().setTDPSupp(idTreno, data.getPosition(), data.getAggregatedSupplementaryMargin(stationsList), true);
					//If additional and supplementary margins were removed, set them to zero
					if (io.getTreni().getPercorso(idTreno).get(i).datiPercorsoArco.tempoPercorrenzaAddizionale == null) {
						io.getTreni().setTDPAdd(idTreno, i + 1, 0, true);
					}
					if (io.getTreni().getPercorso(idTreno).get(i).datiPercorsoArco.tempoPercorrenzaSupplementare == null) {
						io.getTreni().setTDPSupp(idTreno, i + 1, 0, true);
					}
				} catch (VincoloOrarioException ex) {
					// A constraint violation at one pass shows a warning and continues with the
					// remaining passes, so some passes may be applied and others not.
					TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
				}
			}
			i++;
		}
    }
    
    /**
     * Resets all the modifications that were done between the two given passes.
     * Timing links and interpolations are reset at both given passes,
     * margins only from initialPosition up to (excluding) finalPosition.
     * @param initialPosition the first pass that is reset
     * @param finalPosition the last pass that is reset
     */
    void restoreOriginalValuesBetweenPasses(int initialPosition, int finalPosition) {
    	//Firstly reset the map timing links
    	Set<Integer> passesToRemove = new HashSet<>();
    	// Collected before removal because deleting keys while iterating over keySet would fail.
    	for (int pass : mapTimingLinks.keySet()) {
    		if (pass >= initialPosition && pass <= finalPosition) {
    			passesToRemove.add(pass);
    		}
    	}
    	for (int pass : passesToRemove) {
    		mapTimingLinks.remove(pass);
    	}
    	
    	//Then reset the interpolations
    	for (SRTTrainStationData data : stationsList) {
    		if (data.getPosition() >= initialPosition && data.getPosition() <= finalPosition) {
        		data.setInterpolated(data.isOriginalInterpolated());
    		}
    	}
    	
    	//Reset all the margins
    	for (SRTTrainStationData data : stationsList) {
    		// The bound is exclusive: the data at finalPosition belongs to the edge after it, so
    		// its margins are kept.
    		if (data.getPosition() >= initialPosition && data.getPosition() < finalPosition) {
    			data.setMrt(data.getOriginalRawMrt());
    			data.setAdditionalMargin(data.getOriginalAdditionalMargin());
    			data.setSupplementaryMargin(data.getOriginalSupplementaryMargin());
    			data.setCustomized(false);
    			data.setMaterial(null);
    			data.setLineCode(null);
    		}
    	}
    }
    
    /**
     * Returns true if a timing link can be used at the specified pass
     * For example, if a timing link has origin in a station and the
     * pass is on an intermediate node of the same edge, it can't be used
     * @param pass position of the first station
     * @param idTipoCodiceTiploc id of the Tiplocs to be considered
     * @return true if a timing link can be used at the specified pass, 
     * as defined above
     */
    boolean isTimingLinkApplicableAtPass(int pass, int idTipoCodiceTiploc) {
    	//Not applicable if the pass is out of range; always applicable at a non-transit pass
    	if (pass <= 0 || pass > io.getTreni().getPercorso(idTreno).size()) {
    		return false;
    	}
    	else if (io.getTreni().getPercorso(idTreno).get(pass - 1).tipoPassaggio != TipoPassaggio.TRANSITO) {
    		return true;
    	}
    	//At a transit pass, applicable only if the previous timing link
    	//ends at the Tiploc of the pass
    	//Firstly find the timing link, if any, that applies to the pass 
    	TimingLinkData tlData = null;
    	// The keys are visited in ascending order, so the last link found that starts before the
    	// pass is the one covering it.
    	for (int p : mapTimingLinks.keySet()) {
    		if (p >= pass) {
    			break;
    		}
    		tlData = mapTimingLinks.get(p);
    	}
    	return tlData != null && tlData.getDestinationTiploc().equals(
    			io.getInfrastruttura().mapLocalita().get(
    					io.getTreni().getPercorso(idTreno).get(pass - 1).idLocalita
    			).mappaDescrizioni.get(idTipoCodiceTiploc)
    	);
    }
    
    /**
     * Sets the given elementary timing link at the given pass until
     * another stop is encountered
     * @param tl the timing link to be used
     * @param pass the pass where tl has to be used
     * @param idTipoCodiceTiploc id of the Tiplocs to be considered
     * @param resetFollowingPasses if true all the timing links
     * after the edited edge will be reset as well
     */
    void useTimingLinkAtPass(TimingLinkData tl, int pass,
    							int idTipoCodiceTiploc, boolean resetFollowingPasses) {
    	//First find the next pass whose station's Tiploc
    	//corresponds to tl's destination Tiploc, if any
    	Integer passTo = null;
    	// The scan stops at the first stop after the pass. passTo is set to the last matching
    	// Tiploc seen before or at that stop. When resetting, links registered at transit passes
    	// along the way are dropped. The loop only stops early at a stop, so a link sitting on the
    	// stop itself is not dropped here.
    	for (int p = pass + 1; p <= io.getTreni().getPercorso(idTreno).size(); p++) {
    		if (io.getInfrastruttura().mapLocalita().get(
    					io.getTreni().getPercorso(idTreno).get(p - 1).idLocalita
    			).mappaDescrizioni.get(idTipoCodiceTiploc).equals(tl.getDestinationTiploc())) {
    			passTo = p;
    		}
    		
    		if (io.getTreni().getPercorso(idTreno).get(p - 1).tipoPassaggio != TipoPassaggio.TRANSITO) {
    			break;
    		}

        	//Reset the following modifications, if any, if requested
        	if (resetFollowingPasses && mapTimingLinks.containsKey(p)) {
        		mapTimingLinks.remove(p);
        	}
    	}
    	if (resetFollowingPasses && mapTimingLinks.containsKey(pass)) {
    		mapTimingLinks.remove(pass);
    	}
    	// If no later pass up to the next stop matches the destination, the link is not
    	// registered. Any reset of the link at pass has already been done by then.
    	if (passTo == null) {
    		return;
    	}
    	//If requested, reset all the modifications up to the next stop
    	Integer nextStop = getNextStop(pass);
    	if (nextStop != null && resetFollowingPasses) {
        	restoreOriginalValuesBetweenPasses(pass, nextStop);
    	}

    	
    	String edgeStartName = tl.getOriginTiploc();
    	String edgeEndName = tl.getDestinationTiploc();
    	//Register the timing link at the given pass
    	mapTimingLinks.put(pass, tl);

    	for (int i = pass; i < passTo; i++) {
    		SRTTrainStationData data = stationsList.get(i - 1);
    		String ithStationName = io.getInfrastruttura().mapLocalita().get(
        			data.getIdLocalita()).mappaDescrizioni.get(idTipoCodiceTiploc);
    		if (ithStationName.equals(edgeEndName)) {
    			break;
    		}
    		
    		if (edgeStartName.equals(ithStationName)) {
            	//Reset interpolations
            	data.setInterpolated(false);
            	// From the origin, later passes are marked interpolated until the destination
            	// Tiploc is found, and that pass is marked not interpolated. Without a match,
            	// every pass up to the end becomes interpolated.
            	for (int j = i + 1; j < stationsList.size(); j++) {
            		SRTTrainStationData data2 = stationsList.get(j - 1);
            		String jthStationName = io.getInfrastruttura().mapLocalita().get(
                			data2.getIdLocalita()).mappaDescrizioni.get(idTipoCodiceTiploc);
            		if (edgeEndName.equals(jthStationName)) {
            			data2.setInterpolated(false);
            			break;
            		}
            		else {
            			data2.setInterpolated(true);
            		}
            	}

            	//If the timing link starts here, divide the interval mrt
            	//between start and end (of the timing link) 
            	//proportionally to the edge's lengths of the edges
    	        List<Integer> lengthsList = new ArrayList<>();
    	        // One length is taken for the starting edge, plus one for each following
    	        // interpolated pass. These are the segments the link's minimum time is spread
    	        // over.
    	        lengthsList.add(io.getInfrastruttura().mapArchi().get(data.getIdArco()).lunghezza);
    	        for (int k = i + 1; k < getStationsList().size() && getStationsList().get(k - 1).isInterpolated(); k++) {
    	        	lengthsList.add(io.getInfrastruttura().mapArchi()
    	        			.get(getStationsList().get(k - 1).getIdArco()).lunghezza);
    	        }
    	        int newMrt = (int) tl.getMinTime().getSeconds();
    	        List<Integer> newMrtList = scaleIntegerList(lengthsList, newMrt);
    	        for (int k = 0; k < newMrtList.size(); k++) {
                	// i is a 1-based position, so i + k - 1 is the list index of the k-th segment.
                	getStationsList().get(i + k - 1).setMrt(newMrtList.get(k));
                	getStationsList().get(i + k - 1).setCustomized(false);
                	getStationsList().get(i + k - 1).setMaterial(tl.getMaterial());
                	getStationsList().get(i + k - 1).setLineCode(tl.getLineCode());
            	}
    		}
    	}
    	//Round the following MRTs and margins up to multiples of 30 seconds
    	int p = passTo;
    	Integer nextP = getNextNonInterpolatedPass(passTo);
    	while (nextP != null && !stationsList.get(p - 1).isStop()) {
    		//Firstly collect the lengths of the edges the values will be divided into
    		List<Integer> lengthsList = new ArrayList<>();
    		for (int i = p; i < nextP; i++) {
    			lengthsList.add(io.getInfrastruttura().mapArchi().get(
    					stationsList.get(i - 1).getIdArco()
    			).lunghezza);
    		}
    		
    		Integer mrt = stationsList.get(p - 1).getAggregatedMrt(stationsList);
    		Integer rm = stationsList.get(p - 1).getAggregatedAdditionalMargin(stationsList);
    		Integer sm = stationsList.get(p - 1).getAggregatedSupplementaryMargin(stationsList);
    		
    		if (mrt != null && mrt % 30 != 0) {
    			int newMrt = mrt + (30 - (mrt % 30));
    	        List<Integer> newMrtList = scaleIntegerList(lengthsList, newMrt);
    	        for (int i = 0; i < newMrtList.size(); i++) {
    	        	stationsList.get(p + i - 1).setMrt(newMrtList.get(i));
    	        }
    		}
    		
    		if (rm != null && rm % 30 != 0) {
    			int newRm = rm + (30 - (rm % 30));
    	        List<Integer> newRmList = scaleIntegerList(lengthsList, newRm);
    	        for (int i = 0; i < newRmList.size(); i++) {
    	        	stationsList.get(p + i - 1).setAdditionalMargin(newRmList.get(i));
    	        }
    		}
    		
    		if (sm != null && sm % 30 != 0) {
    			int newSm = sm + (30 - (sm % 30));
    	        List<Integer> newSmList = scaleIntegerList(lengthsList, newSm);
    	        for (int i = 0; i < newSmList.size(); i++) {
    	        	stationsList.get(p + i - 1).setSupplementaryMargin(newSmList.get(i));
    	        }
    		}
    		
    		p = nextP;
    		nextP = getNextNonInterpolatedPass(p);
    	}
    }
    
    /**
     * Returns the next pass after "pass" that is not interpolated,
     * if any
     * @param pass the reference pass
     * @return the next pass after "pass" that is not interpolated,
     * if any, null otherwise
     */
    Integer getNextNonInterpolatedPass(int pass) {
    	for (int p = pass + 1; p <= getStationsList().size(); p++) {
    		if (!getStationsList().get(p - 1).isInterpolated()) {
    			return p;
    		}
    	}
    	return null;
    }

    /**
     * Returns the next pass after "pass" that is a stop, if any
     * @param pass the reference pass
     * @return the next pass after "pass" that is a stop, if any, null otherwise
     */
    Integer getNextStop(int pass) {
    	for (int p = pass + 1; p <= getStationsList().size(); p++) {
    		if (getStationsList().get(p - 1).isStop()) {
    			return p;
    		}
    	}
    	return null;
    }
    
    /**
     * Returns the timing link used at the given pass, if any
     * @param pass the reference pass
     * @return the timing link used at the given pass, if any
     */
    TimingLinkData getTimingLinkAtPass(int pass) {
    	if (pass <= 0 || pass > getStationsList().size()) {
    		return null;
    	}
    	if (!mapTimingLinks.containsKey(pass)) {
    		return null;
    	}
    	return mapTimingLinks.get(pass);
    }
    
    /**
     * Changes the way the train reaches its next stop at the given pass with the new one
     * @param pass the preview pass where this preview has to be used
     * @param lineData the new timing link
     * @param idTipoCodiceTiploc used in order to assign the origin/destination
     * Tiplocs to the elementary timing links
     */
    void reroutePassOnLine(int pass, TimingLinkData lineData, 
    		int idTipoCodiceTiploc) {
    	if (lineData == null) {
    		return;
    	}
    	// The new link may only replace an existing link at this pass, and only if its endpoints
    	// match and the material is compatible. Otherwise the call does nothing.
    	TimingLinkData tld = mapTimingLinks.get(pass);
    	if (tld == null) {
    		return;
    	}
    	if (!tld.getMaterial().isCompatibleWith(lineData.getMaterial())) {
    		return;
    	}
    	else if (!tld.getOriginTiploc().equals(lineData.getOriginTiploc())) {
    		return;
    	}
    	else if (!tld.getDestinationTiploc().equals(lineData.getDestinationTiploc())) {
    		return;
    	}
    	// false keeps the links at later passes; only this pass's stretch is rewritten.
    	useTimingLinkAtPass(lineData, pass, idTipoCodiceTiploc, false);
    }
    
    /**
     * Returns true if this preview can be applied to the underlying train
     * @param idTipoCodiceTiploc the id of the Tiploc type to be used
     * @return true if this preview can be applied to the underlying train
     */
    boolean isPreviewApplicableToTrain(int idTipoCodiceTiploc) {
    	if (mapTimingLinks == null || mapTimingLinks.isEmpty()) {
    		return false;
    	}
    	else if (!mapTimingLinks.containsKey(1)) {
    		return false;
    	}
    	String origin = io.getInfrastruttura().getNomeLocalita(
    			io.getTreni().getPercorso(idTreno).get(0).idLocalita, idTipoCodiceTiploc);
    	String destination = io.getInfrastruttura().getNomeLocalita(
    			io.getTreni().getPercorso(idTreno)
    						.get(io.getTreni().getPercorso(idTreno).size() - 1).idLocalita, 
    			idTipoCodiceTiploc);
    	
    	if (!mapTimingLinks.get(1).getOriginTiploc().equals(origin)) {
    		return false;
    	}
    	String lastTiploc = null;
    	// Ascending key order makes this a chain check: each link must start where the previous
    	// one ended, and the last one must end at the train's final location.
    	for (int pass : mapTimingLinks.keySet()) {
    		if (lastTiploc != null && !mapTimingLinks.get(pass).getOriginTiploc().equals(lastTiploc)) {
    			return false;
    		}
    		lastTiploc = mapTimingLinks.get(pass).getDestinationTiploc();
    	}
    	if (!lastTiploc.equals(destination)) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Returns true if the MRT at a given pass was changed
     * w.r.t. the original train data
     * @param pass the given pass
     * @return true if the MRT at a given pass was changed
     */
    boolean isMrtModifiedAtPass(int pass) {
    	SRTTrainStationData data = stationsList.get(pass - 1);
    	return !Objects.equals(data.getAggregatedMrt(stationsList), 
    			data.getOriginalAggregatedMrt());
    }
    
    /**
     * Returns true if the Supplementary Margin at a given pass was changed
     * w.r.t. the original train data
     * @param pass the given pass
     * @return true if the Supplementary Margin at a given pass was changed
     */
    boolean isSrmModifiedAtPass(int pass) {
    	SRTTrainStationData data = stationsList.get(pass - 1);
    	return !Objects.equals(data.getAggregatedSupplementaryMargin(stationsList), 
    			data.getOriginalSupplementaryMargin());
    }

    /**
     * Returns true if the Additional Margin at a given pass was changed
     * w.r.t. the original train data
     * @param pass the given pass
     * @return true if the Additional Margin at a given pass was changed
     */
    boolean isArmModifiedAtPass(int pass) {
    	SRTTrainStationData data = stationsList.get(pass - 1);
    	return !Objects.equals(data.getAggregatedAdditionalMargin(stationsList), 
    			data.getOriginalAdditionalMargin());
    }
    
    /**
     * Returns true if the line at a given pass was changed
     * w.r.t. the original train data, due to a modification of the path
     * @param pass the given pass
     * @param mapLinee the map of lines to get the line names/descriptions
     * @param idTipoCodiceTiploc the ID of the line name type to be used
     * @return true if the line at a given pass was changed
     * w.r.t. the original train data, due to a modification of the path
     */
    boolean isLineModifiedAtPass(int pass, Map<Integer, DatiLinea> mapLinee, int idTipoCodiceTiploc) {
    	if (!mapTimingLinks.containsKey(pass)) {
    		return false;
    	}
    	SRTTrainStationData data = stationsList.get(pass - 1);
    	if (data != null && data.getIdArco() != null) {
        	String origLine = "";
        	Integer idLinea = io.getInfrastruttura().mapArchi().get(data.getIdArco()).idLinea;
        	if (idLinea == null) {
        		return false;
        	}
        	else if (mapLinee.containsKey(idLinea)) {
        		origLine = mapLinee.get(idLinea).mappaDescrizioni.get(idTipoCodiceTiploc);
        	}
        	if (data.getLineCode() == null || data.getLineCode().isEmpty()) {
        		// An empty line code counts as unchanged only if the original line has no
        		// description either.
        		return !origLine.isEmpty();
        	}
        	// This is a prefix match, so a line code that is the beginning of the original
        	// description counts as unchanged.
        	return !origLine.startsWith(data.getLineCode());
    	}
    	return false;
    }
    
    /**
     * Returns true if the interpolation at a given pass was changed
     * w.r.t. the original train data
     * @param pass the given pass
     * @return true if the interpolation at a given pass was changed
     * w.r.t. the original train data
     */
    boolean isInterpolationModifiedAtPass(int pass) {
    	SRTTrainStationData data = stationsList.get(pass - 1);
    	return data.isInterpolated() != data.isOriginalInterpolated();
    }
}
