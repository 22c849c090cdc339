/*
 * Gives Java callers access to a ResourceStore's directory tree. It lists file and subdirectory
 * names, converting the store's Scala sequences into Java lists. Its static helpers build the
 * relative path strings under "Organisms" that locate manufacturer, platform and SNV data type
 * folders, and those paths are handed unchanged to the listing and reading methods. It also turns
 * a platform folder's XML files into processing types.
 */
package bd.nexus.resource;

import bd.dbentities.core.ResourceStore;
import bd.dbentities.core.ResourceStore$;
import bd.domainentities.core.NexusUser;
import bd.nexus.settings.io.DNAProcessingTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import scala.collection.IndexedSeq;
import scala.collection.Iterator;
import scala.collection.JavaConversions;

public class NexusResources{
	
	private ResourceStore store;
	private Logger logger;
	
	public NexusResources(ResourceStore rs){
		logger=Logger.getLogger(this.getClass().getPackage().getName());
		store=rs;
	}
	
	public static NexusResources getInstance(){
		// Each call builds a new wrapper around the current user's resource store; no instance is
		// cached.
		return new NexusResources(NexusUser.user().resourceStore());
	}
	
	/**
	 * Walks two directory levels: each subdirectory of "Organisms" becomes a key, and its own
	 * subdirectory names become the build list, so an organism folder with no builds maps to an
	 * empty list.
	 */
	public Map<String,List<String>> getOrganismBuildMap(){
		Map<String,List<String>> orgBuildMap=new HashMap<String, List<String>>();
		Iterator<String> orgIter=store.getSubDirectoryNames("Organisms").iterator();
		while(orgIter.hasNext()){
			String orgName=orgIter.next();
			Iterator<String> buildIter=store.getSubDirectoryNames("Organisms/"+orgName).iterator();
			List<String> builds=new ArrayList<String>();
			while(buildIter.hasNext()){
				builds.add(buildIter.next());
			}
			orgBuildMap.put(orgName, builds);
		}
		return orgBuildMap;
	}
	
	public List<String> listFileNames(String path){
		return asJavaList(store.getFileNames(path));
	}
	
	public List<String> listSubdirectoryNames(String path){
		return asJavaList(store.getSubDirectoryNames(path));
	}
	
	/**
	 * The returned list is a fixed-size view over a fresh array, so set works but add and remove
	 * throw UnsupportedOperationException.
	 */
	private List<String> asJavaList(IndexedSeq<String> fns){
		String[] fna=new String[fns.length()];
		fns.copyToArray(fna);
		return Arrays.asList(fna);
	}
	
	public static String pathToManufacturers(String organism,String build){
		return "Organisms/"+organism+"/"+build+"/Manufacturers";
	}
	
	public static String pathToPlatform(String organism,String build,String manufacturer,String platform){
		return pathToManufacturers(organism, build)+"/"+manufacturer+"/"+platform;
	}
	
	public static String pathToSnvManufacturers(String organism,String build){
		return "Organisms/"+organism+"/"+build+"/SNVDataTypes";
	}
	
	public static String pathToSnvPlatform(String organism,String build,String platform){
		return pathToSnvManufacturers(organism, build)+"/"+platform;
	}
	
	public ResourceStore getStore(){
		return this.store;
	}
	
	public List<legacy.bd.nexcommon.settings.ProcessingType> getProcessingTypes(String pathToPlatform){
		List<String> platformFileNames=listFileNames(pathToPlatform);
		ArrayList<String> settingNames=new ArrayList<String>(platformFileNames.size());
		for(String fn:platformFileNames){
			// Only names ending in lowercase ".xml" are kept; the check is case-sensitive.
			if(fn.endsWith(".xml"))
				settingNames.add(fn);
		}
		List<legacy.bd.nexcommon.settings.ProcessingType> result=new ArrayList<legacy.bd.nexcommon.settings.ProcessingType>(settingNames.size());
		for(String fn:settingNames){
			legacy.bd.nexcommon.settings.ProcessingType type=DNAProcessingTypes.streamOptionToDNAProcessingTypeOrThrow(store.stream(pathToPlatform+"/"+fn),fn,pathToPlatform);
			// The id is the file name minus its four-character ".xml" suffix, e.g. "default.xml"
			// gives "default".
			type.setId(fn.substring(0,fn.length()-4));
			result.add(type);
		}
		return result;
	}
	
	public scala.collection.immutable.Map<String,scala.collection.immutable.Map<String,scala.collection.immutable.Map<String,IndexedSeq<String>>>> getPlatformsMap(){
		return store.getPlatformsMap();
	}
	
	public List<String> getAgilentRefGenotypes(){
		// Unlike listFileNames, this wraps the Scala sequence with JavaConversions instead of
		// copying it into an array.
		return JavaConversions.seqAsJavaList(store.getFileNames(ResourceStore$.MODULE$.AGILENT_REF_DIR()));
	}
}
