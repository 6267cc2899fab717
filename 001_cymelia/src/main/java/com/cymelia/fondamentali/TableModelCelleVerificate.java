/*
 * Per-cell checks a table model exposes: validity, missing required value, warning.
 */
package com.cymelia.fondamentali;

public interface TableModelCelleVerificate {
    
    boolean isCellaValida(int rowIndex, int columnIndex);
    
    boolean isValoreObbligatorioMancante(int rowIndex, int columnIndex);
    
    boolean isCellaWarning(int rowIndex, int columnIndex);
    
}
