/*
 * Draws cached map layers and road links onto a Graphics by building an SVG document of polygons
 * and polylines and rendering it with ScalableGraphics. All state is static: the document is
 * rebuilt only after reset() or when the map center has moved far from the center it was built
 * around, and calls in between reuse it, rotating, moving and scaling the root to follow GeoPoint.
 * Points are stored relative to the build-time center with y negated, so later moves are handled
 * by the root translation alone.
 */
package com.evsator.draw;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m2g.SVGImage;
import javax.microedition.m2g.ScalableGraphics;
import javax.microedition.m2g.ScalableImage;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGRGBColor;
import org.w3c.dom.svg.SVGSVGElement;

import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.cache.CacheEntry;
import com.evsator.cache.GeoPoint;
import com.evsator.collections.Log;
import com.evsator.map.CoordIterator;
import com.evsator.cache.RoadSegment;
import com.evsator.map.LinkedNode;
import com.evsator.map.MapLayer;
import com.evsator.map.RouteCursor;

public class SvgMapRenderer {

	/**
	 * Starts true so the first render that passes the centerX check builds the document.
	 */
	private static boolean needsRebuild = true;
	private static ScalableImage svgImage = null;
	private static ScalableGraphics scalableGraphics;
	private static String svgNamespace = "http://www.w3.org/2000/svg";
	/**
	 * Map center the current document was built around; point coordinates and the per-call
	 * translation are both measured from it.
	 */
	private static long lastCenterX = 0;
    private static long lastCenterY = 0;
		
    /**
     * Drops the current document; the next render builds a new one from the cache.
     */
    public static void reset(){
    	svgImage = null;
		needsRebuild = true;
    }
	
	public static void render(Graphics g) {
		try {
			// A center x of 0 is taken as no position yet, and nothing is drawn.
			if(GeoPoint.centerX==0)
				return;
			// Combined x and y distance decides a rebuild: a move of 6000 in x and 4000 in y
			// reaches 10000, 9999 in x alone does not.
			if (needsRebuild
					|| (Math.abs((GeoPoint.centerX - lastCenterX))+Math.abs((GeoPoint.centerY - lastCenterY))) 
					>=10000) 
			{
				// Need to rebuild svg content...

				svgImage=null;
				needsRebuild = false;
				lastCenterX = GeoPoint.centerX;
				lastCenterY = GeoPoint.centerY;
				// A fresh ScalableGraphics is created per rebuild and used by every render until
				// the next one.
				scalableGraphics = ScalableGraphics.createInstance();
				scalableGraphics.setRenderingQuality(2);
				// The empty image has only a root element; every shape below is appended to it.
				SVGImage image = SVGImage.createEmptyImage(null);
				svgImage = image;
				Element root = image.getDocument().getDocumentElement();
				
				SVGElement svgEllipse = 
						(SVGElement)image.getDocument().createElementNS(svgNamespace,"ellipse");

					svgEllipse.setFloatTrait("cx", GeoPoint.centerX);
					svgEllipse.setFloatTrait("cy", GeoPoint.centerY);
					svgEllipse.setFloatTrait("rx", 5f);
					svgEllipse.setFloatTrait("ry", 5f);
					svgEllipse.setTrait("stroke", "blue");
					svgEllipse.setTrait("fill", "red");
					svgEllipse.setFloatTrait("stroke-width", 4f);

                    
					SVGElement svgEllipse2 = 
						(SVGElement)image.getDocument().createElementNS(svgNamespace,"ellipse");
					svgEllipse2.setFloatTrait("cx", 100000f);
					svgEllipse2.setFloatTrait("cy", 20f);
					svgEllipse2.setFloatTrait("rx", 20f);
					svgEllipse2.setFloatTrait("ry", 20f);

                    
                    root.appendChild(svgEllipse2);

				// Each bucket appends its layers first and then its chain of cache entries, so
				// within a bucket layer shapes are painted before, and under, road links.
				for (int hashChain = 0; hashChain < AppController.getInstance().segmentCache.buckets.length; hashChain++) {
					LongTreeMap currentMapLayers = null;
					currentMapLayers = AppController.getInstance().segmentCache
							.getLayers(hashChain);
					// Multiple layers...
					if (currentMapLayers != null) {
						// Layers come back in ascending key order, and each iterator item is cast
						// to MapLayer.
						LongTreeIterator iter = currentMapLayers.iterator();
						while (iter.hasNext()) {

							SVGRGBColor svgLayerColor;
							SVGRGBColor svgLayerBorderColor;

							// Get layer nodes

							MapLayer layer = (MapLayer) iter.next();
							RouteCursor mapLayerNodes = layer.getNodes();
							while (!mapLayerNodes.isDone()) {
								// bit shift right to get colors for red, green & blue
								svgLayerColor = 
									((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppConfig.fillColors[layer.layerType] >> 16 & 0xFF, 
											AppConfig.fillColors[layer.layerType] >> 8 & 0xFF, 
											AppConfig.fillColors[layer.layerType]  & 0xFF);
								// Fill and border both come from the fillColors entry, e.g.
								// 0x3366CC gives red 51, green 102, blue 204.
								svgLayerBorderColor = 
									((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppConfig.fillColors[layer.layerType] >> 16 & 0xFF, 
											AppConfig.fillColors[layer.layerType] >> 8 & 0xFF, 
											AppConfig.fillColors[layer.layerType] & 0xFF);
								CoordIterator mapNodesIter = mapLayerNodes.snapshot();
								// SVG points string...
								String svgPoints="";
								while(!mapNodesIter.isDone()){
									
									// x is scaled by xScale / 1024 and y negated because SVG y
									// grows downward; e.g. a node 500 to the right of the center
									// with y 300 greater, at xScale 1024, gives "500,-300 ".
									svgPoints += ((mapNodesIter.getX() - GeoPoint.centerX) * GeoPoint.xScale / 1024) + "," + 
									(-(mapNodesIter.getY()- GeoPoint.centerY)) + " ";
									mapNodesIter.advance();
									
								}

								// Filled layer types become polygons painted with the fill color;
								// others become unfilled polylines stroked at twice the configured
								// width, or 4 when that width is 0 or less.
								if (AppConfig.areaFilled[layer.layerType] == true) {
									SVGElement svgPolygon = null;
									svgPolygon = 
										(SVGElement)image.getDocument().createElementNS(svgNamespace,"polygon");
									svgPolygon.setTrait("points", svgPoints);
									svgPolygon.setRGBColorTrait("fill", svgLayerColor);
									image.getDocument().getDocumentElement().appendChild(svgPolygon);
								} else {
									SVGElement svgPolyLine = null;
	
									svgPolyLine = 
										(SVGElement)image.getDocument().createElementNS(svgNamespace,"polyline");
									svgPolyLine.setTrait("points", svgPoints);
									svgPolyLine.setTrait("fill", "none");
									image.getDocument().getDocumentElement().appendChild(svgPolyLine);
									svgPolyLine.setRGBColorTrait("stroke", svgLayerBorderColor);
									if (AppConfig.lineWidths[layer.layerType] > 0) {
										svgPolyLine.setFloatTrait("stroke-width",  2 * AppConfig.lineWidths[layer.layerType]);
									} else {
										svgPolyLine.setFloatTrait("stroke-width", 4f);
									}
									image.getDocument().getDocumentElement().appendChild(svgPolyLine);
								}					
								mapLayerNodes.advance();

							}
						}
					}

					// Then walk the bucket's chain of cache entries through next.
					CacheEntry mapNode = AppController.getInstance().segmentCache.buckets[hashChain];
					while (mapNode != null) {

						// Junction nodes are not drawn.
						if ((Object) mapNode instanceof LinkedNode) {
							
							SVGRGBColor svgLayerColor;
							SVGRGBColor svgLayerBorderColor;
							int col = 0;
							svgLayerColor = 
								((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppConfig.fillColors[col] >> 16 & 0xFF, 
										AppConfig.fillColors[col] >> 8 & 0xFF, 
										AppConfig.fillColors[col]  & 0xFF);
							svgLayerBorderColor = 
								((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppConfig.fillColors[col] >> 16 & 0xFF, 
										AppConfig.fillColors[col] >> 8 & 0xFF, 
										AppConfig.fillColors[col] & 0xFF);
								
						}else
						// Road links are drawn as polylines.
						if (mapNode instanceof CacheEntry) {
							
							CacheEntry currentLink = mapNode;
							// Draw each segment...
							RoadSegment linkHead = currentLink.firstSegment;
							RoadSegment linkTail = null;
							SVGElement svgPolyLine = null;

							String svgPoints="";
							SVGRGBColor svgLayerColor = 
							((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppConfig.fillColors[currentLink.roadClass] >> 16 & 0xFF, 
									AppConfig.fillColors[currentLink.roadClass] >> 8 & 0xFF, 
									AppConfig.fillColors[currentLink.roadClass]  & 0xFF);
							SVGRGBColor svgLayerBorderColor = 
								((SVGSVGElement)image.getDocument().getDocumentElement()).createSVGRGBColor(AppConfig.lineColors[currentLink.roadClass] >> 16 & 0xFF, 
										AppConfig.lineColors[currentLink.roadClass] >> 8 & 0xFF, 
										AppConfig.lineColors[currentLink.roadClass] & 0xFF);

							// Each segment adds its start point and the last segment's end point
							// is added after the loop, so n segments give n + 1 points; a link
							// with no segments adds nothing.
							while (linkHead != null) {
								svgPoints += ((linkHead.start.gridX - GeoPoint.centerX) * GeoPoint.xScale / 1024) + "," + 
									(-(linkHead.start.gridY- GeoPoint.centerY)) + " ";
								linkTail = linkHead;
								linkHead = linkHead.next;
							}
							
							if(linkTail!=null){

								svgPoints += ((linkTail.end.gridX - GeoPoint.centerX) * GeoPoint.xScale / 1024) + "," + 
								(-(linkTail.end.gridY- GeoPoint.centerY)) + " ";
								

								svgPolyLine = (SVGElement)image.getDocument().createElementNS(svgNamespace,"polyline");
								svgPolyLine.setTrait("points", svgPoints);
								svgPolyLine.setTrait("fill", "none");

								// With a positive width w and a line color differing from the fill
								// color, a casing of width 7 + 2w in the line color is appended
								// first so the 2w fill line paints over it; e.g. w 3 gives a
								// 13-wide casing under a 6-wide line. Width 0 or less draws one
								// 2-wide line in the line color.
								if (AppConfig.lineWidths[currentLink.roadClass] > 0) {
									if(svgLayerColor.getRed()!=svgLayerBorderColor.getRed() || svgLayerColor.getGreen()!=svgLayerBorderColor.getGreen() || svgLayerColor.getBlue()!=svgLayerBorderColor.getBlue()){
										
										SVGElement svgPolyLine2 = (SVGElement)image.getDocument().createElementNS(svgNamespace,"polyline");
										svgPolyLine2.setTrait("points", svgPoints);
										svgPolyLine2.setTrait("fill", "none");
										svgPolyLine2.setRGBColorTrait("stroke", svgLayerBorderColor);
										svgPolyLine2.setFloatTrait("stroke-width",  (7+(2 * AppConfig.lineWidths[currentLink.roadClass])));
										svgPolyLine2.setTrait("stroke-linejoin","round");
										image.getDocument().getDocumentElement().appendChild(svgPolyLine2);
									}
									svgPolyLine.setRGBColorTrait("stroke", svgLayerColor);
									svgPolyLine.setFloatTrait("stroke-width", 2 * AppConfig.lineWidths[currentLink.roadClass]);
									svgPolyLine.setTrait("stroke-linejoin","round");
								} else {
									svgPolyLine.setRGBColorTrait("stroke", svgLayerBorderColor);
									svgPolyLine.setFloatTrait("stroke-width", 2f);
								}
								
								image.getDocument().getDocumentElement().appendChild(svgPolyLine);

						}
							
							
					}
									
					
					// Advance for every entry, drawn or not, so the loop ends after the bucket's
					// last entry.
					mapNode = mapNode.next;
					}
				}

				
			}
			// Runs on every call: the document stays put while the view moves. At zoom 2048 (scale
			// 2) and xScale 1024, a center move of 100 in x shifts the drawing 200 to the left. y shifts the other
			// way because y is negated.
			SVGSVGElement svgRoot = (SVGSVGElement)((SVGImage)svgImage).getDocument().getDocumentElement();
			// Rotation, translation and scale are set on the root on each call; scale is
			// GeoPoint.getScale() / 64, so a scale of 128 draws at twice size.
			svgRoot.setCurrentRotate(GeoPoint.getRotation());

				
			// The build-time center is placed at the middle of the clip area and shifted by how
			// far the center has moved since the build.
			svgRoot.getCurrentTranslate().setX((g.getClipWidth() / 2)
					+ ((float) (-GeoPoint.centerX + lastCenterX) * GeoPoint.xScale / 1024f * GeoPoint.getScale()) / 64f);
			svgRoot.getCurrentTranslate().setY((g.getClipHeight() / 2)
					+ ((float) (GeoPoint.centerY - lastCenterY) * GeoPoint.getScale()) / 64f);
			svgRoot.setCurrentScale(GeoPoint.getScale() / 64f);
			// bindTarget and releaseTarget bracket the render call on this Graphics.
			scalableGraphics.bindTarget(g);
			
			// Explicitly set the size
			svgImage.setViewportWidth(g.getClipWidth());
			svgImage.setViewportHeight(g.getClipHeight());

			scalableGraphics.render(0,0, svgImage);
			scalableGraphics.releaseTarget();
			

		} catch (Exception e) {
			// Exceptions are swallowed and logged only with debugLogging on; needsRebuild is
			// cleared before building, so a rebuild that fails part way is not retried until
			// reset() or a large move.
			if (AppConfig.debugLogging) {
				Log.debug("Exception trying SVG"
						+ e.getMessage());
			}
		}
	}
}
