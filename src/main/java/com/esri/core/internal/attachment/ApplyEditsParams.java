/*
 * Builds the form parameters for an applyEdits request, which is always sent as a POST. Added and
 * updated graphics are each serialized into a JSON array, and deleted ids become a comma-separated
 * list. Each array contributes its key only when it is non-null. The spatial reference set here is
 * passed to the JSON conversion of every graphic.
 */
package com.esri.core.internal.attachment;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Graphic;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ApplyEditsParams extends TaskParameters{
	private static final long serialVersionUID = 1L;
	
	public Graphic[] adds;
	public int[] deletes;
	public Graphic[] updates;
	
	/**
	 * Passed to every graphicToJson call in graphicsToJson, so it must be set before
	 * getRequestParams if the graphics need it.
	 */
	SpatialReference spatialReference;
	
	private SpatialReference getSpatialReference() {
		return this.spatialReference;
	}

	public final void setSpatialReference(SpatialReference outSR){
		this.spatialReference = outSR;
	}

	@Override
	public final Map<String, String> getRequestParams() throws Exception{
	    // A LinkedHashMap keeps the key order f, adds, deletes, updates in the request.
	    Map<String, String> params = new LinkedHashMap<String, String>();
	    // json response
        params.put("f", "json");

        // An empty adds or updates array still sends "[]", while an empty deletes array sends an
        // empty string.
        if (null != adds) {
            String addssStr = graphicsToJson(adds);
            params.put("adds", addssStr);
        }

        if (null != deletes) {
            String deletessStr = idsToString(deletes);
            params.put("deletes", deletessStr);
        }

        if (null != updates) {
            String updatesStr = graphicsToJson(updates);
            params.put("updates", updatesStr);
        }
        
        return params;
	}
	
	/**
	 * Skips null graphics and graphics whose JSON is null, and puts a comma only before items
	 * after the first written one. For example, [g1, null, g2] gives "[j1,j2]", and an all-null
	 * array gives "[]".
	 */
	private String graphicsToJson(Graphic[] graphics) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		boolean isFirst = true;
		for (Graphic graphic : graphics) {
			if (graphic != null) {
				if (isFirst) {
					String json = EsriJsonUtils.graphicToJson(graphic, spatialReference);
					if (json != null) {
						sb.append(json);
						isFirst = false;
					}
				} else {
					String json = EsriJsonUtils.graphicToJson(graphic, spatialReference);
					if (json != null) {
						sb.append(',');
						sb.append(json);
					}
				}
			}
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Negative ids are dropped, so {3, -1, 7} gives "3,7". An empty or all-negative array gives
	 * "".
	 */
	private static String idsToString(int[] ids) throws Exception {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (int id : ids) {
            if (id >= 0) {
                if (isFirst) {
                    sb.append(id);
                    isFirst = false;
                } else {
                    sb.append(',');
                    sb.append(id);
                }
            }
        }
        return sb.toString();
    }
	

	@Override
	public final boolean isPostRequest(){
		return true;
	}

}
