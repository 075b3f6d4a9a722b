/*
 * Wraps a list of volumes and renders it as {'volumes':[...]} with each element's own JSON joined
 * by commas.
 */
package syneza.cardtocloud.cardsettings;

import syneza.cardtocloud.JsonObject;

import java.util.List;

import lombok.Getter;

@Getter
public class WriteableVolumeList implements JsonObject {

	private final List<WriteableVolume> volumes;
	/**
	 * Fixed at construction from the list's size; a null list keeps zero, and later changes to the
	 * list do not update it.
	 */
	private int size=0;

	public WriteableVolumeList(List<WriteableVolume> volumes) {
		this.volumes = volumes;
		if(volumes!=null){
			this.size = volumes.size();
		}

	}
	
	
	public int size(){
		return size;
	}


	@Override
	public String toJson() {
		String json = "{";
		json = json + "'volumes':[";
		if (volumes != null) {
			for (int i = 0; i < volumes.size(); i++) { 
				WriteableVolume vol = volumes.get(i);
				json = json + vol.toJson();
				if(i < volumes.size()-1){
					json = json + ", ";
				}
			}
		}
		json = json + "]";
		json = json + "}";
		return json;
	}
}
