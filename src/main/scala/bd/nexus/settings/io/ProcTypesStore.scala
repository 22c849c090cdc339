/*
 * Saves and restores processing-type settings as XML entries in a DataStore, under a per-platform
 * path that each subclass supplies. Each named type has an "xml" entry with its serialized
 * settings and a "props" map holding its description and file settings name. Loading parses a
 * stream into a DOM document, reads the name attribute of its first ProcessingType element, and
 * asks the subclass for a matching instance, which is restored from the document. Names listed by
 * listResourceSettingsOnPath come from resources, so the setters leave their props alone. Cloning
 * saves one processing type to XML and restores that document into another instance.
 */
package bd.nexus.settings.io

import java.io.File

import bd.common.io.Outputable
import bd.dbentities.core.DataStore
import bd.dbentities.core.LPath
import bd.dbentities.core.ResourceStore
import bd.dbentities.core.FileReference
import bd.nexus.datatype.FileProcessingTypes
import legacy.bd.nexcommon.settings.ProcessingType
import legacy.bd.util.XMLDocumentSaver
import bd.common.io.InputStreamStreamable

object ProcTypesStore {
  private val DESCRIPTION = "description"
  private val PROPS = "props"
  private val FILE_SETTINGS_NAME = "file_settings" 
  
   // An empty option throws at once, with the name and platform path in the message.
   def streamOptionToXmlDocument(streamOption: Option[Outputable], name: String, pathToPlatform: String) = {
    val stream = streamOption.getOrElse(throw new RuntimeException(s"Failed to locate settings file for $name related to $pathToPlatform"));
    try {
      XMLDocumentSaver.getDocument(stream.toStreamable().inputStream)
    } finally {
    // The stream is released once parsing has finished, whether or not it succeeded. Other Outputable
    // kinds need no release.
    stream match {
      case x: InputStreamStreamable => x.release
      case _ => //nothing to release
    }
    }
  }
  
   // Uses only the first ProcessingType element; if there is none, item(0) yields null and the
   // attribute lookup throws a NullPointerException.
   def getProcessingTypeName(doc: org.w3c.dom.Document) = {
    val ptElem = doc.getElementsByTagName("ProcessingType").item(0)
    ptElem.getAttributes().getNamedItem("name").getNodeValue();
  }
  
   // The name read here only feeds the error message; the given default instance is changed in
   // place by restore and returned.
   def streamOptionToProcessingTypeOption[T <: ProcessingType](doc: org.w3c.dom.Document, defaultProcessingType: Option[T]): Option[T] = {
    val ptElem = doc.getElementsByTagName("ProcessingType").item(0)
    val nodeValue = ptElem.getAttributes().getNamedItem("name").getNodeValue();
    defaultProcessingType match{
      case Some(x) => {
		x.restore(doc.getDocumentElement())
		Some(x)
      }
      case None => throw new RuntimeException(s"Processing type $nodeValue does not match defined processing types.");
    }
  }

def storeToTempFile( settings : ProcessingType) = {
    // The suffix has no leading dot, so the name ends in "xml"; callers are expected to delete the
    // file.
    val tempFile = File.createTempFile("dnast", "xml");
    XMLDocumentSaver.save(settings.save(null), tempFile);
    tempFile;
  }
}

abstract class ProcTypesStore[T <: ProcessingType](protected val systemDataStore: DataStore, protected val resourceStore: ResourceStore) {
  protected def systemSettingsPath(platform:String):LPath

   // Returns the key names under the platform path, or an empty array when that path holds
   // nothing.
   protected def listSavedProcessingTypes(systemDataStore:DataStore, platform : String ) = {
    val path = systemSettingsPath(platform)
    if (systemDataStore(path).isDefined) {
      systemDataStore.keys(path).toArray;
    } else {
      Array.empty[String]
    }
  }
  
  protected def getProcessingType(name:String, pathToPlatform:String):Option[T]

   def getSavedProcessingType(platform:String, name: String): T
   
   def getNamedTypeDescription(platform:String, name:String) : String
   
  
   def listResourceSettingsOnPath(platform:String) : Array[String]
   
   def getFileSettingsName(platform: String, name: String)= {
	   // Only a Some holding a Map yields the file settings name, and its type arguments are
	   // unchecked at runtime because of erasure.
	   systemDataStore(systemSettingsPath(platform) ++ Seq(name,ProcTypesStore.PROPS)).flatten match {
	     case Some(x: Map[String,String]) => x.get(ProcTypesStore.FILE_SETTINGS_NAME)
	     case _ => None
	   }
   }
   
   // For a resource-provided name the call does nothing at all.
   def setNamedTypeDescription(platform:String, name:String, description:String) {
     if(!listResourceSettingsOnPath(platform).contains(name)){
    	 systemDataStore.update(systemSettingsPath(platform)++Seq(name,ProcTypesStore.PROPS, ProcTypesStore.DESCRIPTION),description)
     }
   }
   
    protected def getNamedTypeDescriptionProperty(platform:String, name:String) = {
	   systemDataStore(systemSettingsPath(platform) ++ Seq(name,ProcTypesStore.PROPS)).flatten match {
	     // A missing props map or a missing description both give an empty string.
	     case Some(x: Map[String,String]) => x.getOrElse(ProcTypesStore.DESCRIPTION,"")
	     case _ => ""
	   }
   }
   
    def setFileSettingsName(platform: String, name: String, settingsName: String) {
      if (!listResourceSettingsOnPath(platform).contains(name)) {
        // A null name removes the stored key rather than writing a null value.
        if (settingsName == null) {
          systemDataStore.remove(systemSettingsPath(platform) ++ Seq(name, ProcTypesStore.PROPS, ProcTypesStore.FILE_SETTINGS_NAME))
        } else {
          systemDataStore.update(systemSettingsPath(platform) ++ Seq(name, ProcTypesStore.PROPS, ProcTypesStore.FILE_SETTINGS_NAME), settingsName)
        }
      }
    }
    
     // Parses the stream, reads its type name, looks that name up in the subclass, then restores
     // the match from the same document.
     protected def streamOptionToProcessingTypeOption(streamOption: Option[Outputable], name: String, pathToPlatform: String) = {
      val doc = ProcTypesStore.streamOptionToXmlDocument(streamOption, name, pathToPlatform)
      ProcTypesStore.streamOptionToProcessingTypeOption(doc,  getProcessingType(ProcTypesStore.getProcessingTypeName(doc), pathToPlatform))
    }

     def cloneProcessingType(processingType: ProcessingType, platformPath: String):Option[ProcessingType] = {
    cloneProcTypeDoc(processingType, getProcessingType(processingType.getName(), platformPath));
  }

  /**
   * A null processing type gives None without looking up a default.
   */
  def cloneFileProcessingType(processingType: ProcessingType, rs: ResourceStore) = {
    if (processingType == null) None
    else cloneProcTypeDoc(processingType, FileProcessingTypes.getDefaultFileProcessingType(processingType.getName(), rs));
  }

  /**
   * Serializes from, then overwrites the target's settings from that document; returns None when
   * there is no target.
   */
  protected def cloneProcTypeDoc(from: ProcessingType, to: Option[ProcessingType]) = {
    val doc = from.save(null);
    to match{
      case Some(x) => {
		x.restore(doc.getDocumentElement());
		Some(x);
	  }
      case None => None
    }
  }
  
   def saveNamedProcessingType(platform:String, name:String, processingType: ProcessingType){
    val tempFile =  ProcTypesStore.storeToTempFile( processingType);
    // Stored as a SYS file reference under the name's "xml" key; the temp file is removed only
    // after store returns.
    systemDataStore.store(systemSettingsPath(platform)++Seq(name,"xml"), Outputable.toOutputable(tempFile), FileReference.SYS)
    tempFile.delete()
  }

   // Removes only the "xml" entry, so the props (description, file settings name) stay behind.
   def deleteNamedProcessingType(platform:String, name:String){
    systemDataStore.remove(systemSettingsPath(platform) ++ Seq(name,"xml"))
  }
  /**
   * Removes the name's whole entry, including both "xml" and props.
   */
  def actuallyDeleteNamedProcessingType(platform: String, name: String) {
    systemDataStore.remove(systemSettingsPath(platform) ++ Seq(name))
  }
 
  /**
   * True for resource-provided names or any stored entry; for example, a type removed with
   * deleteNamedProcessingType but still holding a description counts as existing.
   */
  def procTypeExists(platform: String, name: String) : Boolean =  { 
    listResourceSettingsOnPath(platform).contains(name) ||
      systemDataStore(systemSettingsPath(platform) ++ Seq(name)).isDefined
  }

}
