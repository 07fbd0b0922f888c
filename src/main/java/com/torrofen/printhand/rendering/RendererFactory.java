/*
 * Static only: create returns a renderer that, for a file path, has already been asked to load the
 * document before it is returned.
 */
package com.torrofen.printhand.rendering;

/**
 * Picks the renderer for a source: a document file goes to the K2Render engine, no file (the
 * printer's test page) to the test-page renderer.
 */
public class RendererFactory {

	private RendererFactory() {
	}

	public static RenderingV2 create(String sourcePath) {
		if (sourcePath == null) {
			return new RenderingTestPageV2();
		}
		RenderingV2 renderer = new RenderingK2RenderV2();
		renderer.loadDocument(sourcePath);
		return renderer;
	}
}
