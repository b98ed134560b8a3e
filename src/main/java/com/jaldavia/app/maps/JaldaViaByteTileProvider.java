package com.jaldavia.app.maps;

public class JaldaViaByteTileProvider extends JaldaViaTileProvider {

    /**
     * Creates a provider without a tile source or handler.
     */
    protected JaldaViaByteTileProvider() {
        super(null, null);
    }

    /**
     * Does nothing, so the clearTileCache() behaviour of the superclass never runs for this provider.
     */
    @Override
    public void clearTileCache() {
        // intentionally left empty
    }

}
