/*
 * Pairs an increase amount with a margin name and orders such pairs by amount ascending, breaking
 * ties by name; a null argument compares as smaller.
 */
package com.cymelia.orarioGrafico;

class AumentoMargine implements Comparable<AumentoMargine> {
            private int aumento;
            private String nomeMargine;

            public AumentoMargine(int aumento, String nomeMargine) {
                this.aumento = aumento;
                this.nomeMargine = nomeMargine;
            }

            public int getAumento() {
                return aumento;
            }

            public String getNomeMargine() {
                return nomeMargine;
            }

            @Override
            public int compareTo(AumentoMargine o) {
                if (o == null) {
                    return 1;
                }
                if (aumento == o.aumento) {
                    return nomeMargine.compareTo(o.nomeMargine);
                }
                // Subtraction gives the sign: amounts 5 and 3 give 2, so 5 sorts after 3.
                return aumento - o.aumento;
            }
        }
