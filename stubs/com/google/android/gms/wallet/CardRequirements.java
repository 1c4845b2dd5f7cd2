// Stand-in for Google Pay's CardRequirements: the card networks accepted.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CardRequirements {
    private final List<Integer> allowedCardNetworks = new ArrayList<>();

    private CardRequirements() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final CardRequirements requirements = new CardRequirements();

        public Builder setAllowedCardNetworks(Collection<Integer> networks) {
            requirements.allowedCardNetworks.clear();
            requirements.allowedCardNetworks.addAll(networks);
            return this;
        }

        /**
         * An empty list of card networks is accepted here, whereas Play services' build rejects
         * it.
         */
        public CardRequirements build() {
            return requirements;
        }
    }
}
