/*
 * Tumor-type hierarchy that Gson fills from UTF-8 JSON: the root map holds the top node and the
 * version map supplies a tree name and release date. After parsing, load calls init, which copies
 * every node into one flat map keyed by code. getFromCode, getCaseInsensitiveKeys and
 * getSubTreeCodes read only that flat map, so init must run first. OncoTree and WHOTree fix the
 * node type for each source.
 */
package bd.nexus.canceront;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

public abstract class TumorTypeTree<T extends AbstractTumorTypeCore<T>> {

	private Map<String, T> root = null;
	private Map<String, T> flatmap;
	private Map<String, String> version = new HashMap<>();

	public T getRootTumorType() {
		// Returns the first entry of the root map; an empty root map makes next() throw
		// NoSuchElementException.
		return root.values().iterator().next();
	}

	public Map<String, T> getTreeMap() {
		return root;
	}

	protected void init() {
		flatmap =  new HashMap<String, T>();
		flatMapRecursive(root);

    }
	
	private void flatMapRecursive(Map<String, T> root) {
		for (Map.Entry<String, T> e : root.entrySet()) {
			// All depths share one key space, so a repeated code keeps the node visited last.
			flatmap.put(e.getKey(), e.getValue());
			Map<String, T> children = e.getValue().getChildrenMap();
			if (children != null)
				flatMapRecursive(children);
		}
	}

	public T getFromCode(String code) {
		return flatmap.get(code);
	}
	
	public Map<String, String> getCaseInsensitiveKeys() {
		// Maps each code to itself under case-insensitive ordering, so a lookup of "brca" returns
		// the stored spelling "BRCA"; codes that differ only in case keep just one entry.
		Map<String, String> caseInsensitiveKeys = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String key : flatmap.keySet())
			caseInsensitiveKeys.put(key, key);
		return caseInsensitiveKeys;
	}
	
	public Set<String> getSubTreeCodes(String code) {
		Set<String> result = new HashSet<String>();
		// An unknown code makes getFromCode return null, and the next line then throws
		// NullPointerException.
		result.add(code);
		
		T node = getFromCode(code);
		// Breadth-first walk over all descendants; the set absorbs any repeated codes.
		Queue<T> q = new LinkedList<T>(node.getChildren());
		while (!q.isEmpty()) {
			node = q.remove();
			result.add(node.getCode());
			q.addAll(node.getChildren());	
		}
		
		return result;
	}

	public String getTreeName() {
		// Falls back to a placeholder text when the JSON has no version name.
		return version.getOrDefault("name", "NO TREE NAME");
	}

	public String getVersionReleaseDate() {
		return version.getOrDefault("release_date", "NO RELEASE DATE");
	}

	public static class OncoTree extends TumorTypeTree<TumorType> {
		static TumorTypeTree.OncoTree load(InputStream stream) {
			// Closing the reader also closes the passed stream; any IOException from the reader is
			// rethrown as UncheckedIOException.
			try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				Gson gson = new GsonBuilder().create();
				OncoTree result = gson.fromJson(reader, OncoTree.class);
				// Gson does not call init, so it must run here before any code lookup.
				result.init();
				return result;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static class WHOTree extends TumorTypeTree<TumorTypeCore> {
		static TumorTypeTree.WHOTree load(InputStream stream) {
			try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				Gson gson = new GsonBuilder().create();
				WHOTree result = gson.fromJson(reader, WHOTree.class);
				result.init();
				return result;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
