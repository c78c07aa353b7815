// Stand-in for the forked VTM library (org.oscim.tiling.source.OkHttpEngine, vtm-http): the OkHttp
// based tile fetcher. The stand-in's remote sources fetch nothing (see OSciMap4TileSource).
package org.oscim.tiling.source;

public class OkHttpEngine implements HttpEngine {

    public static class OkHttpFactory implements HttpEngine.Factory {
        @Override
        public HttpEngine create() {
            return new OkHttpEngine();
        }
    }
}
