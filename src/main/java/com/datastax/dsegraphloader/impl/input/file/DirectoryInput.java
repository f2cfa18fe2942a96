/*
 * Builds one file input for each file under a directory whose name matches a glob, applying the
 * same format, delimiter, compression, header and regex options to each. All of these inputs must
 * report a single input type. The input type and the data transformer are then taken from the
 * first file, and the loaders of all files are joined into one list. The filter, map and flatMap
 * operations are not supported and throw.
 */
package com.datastax.dsegraphloader.impl.input.file;

import com.datastax.dsegraphloader.api.DataInput;
import com.datastax.dsegraphloader.api.FileInput;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang.NotImplementedException;

public class DirectoryInput implements FileInput {
    
    /**
     * The constructor always overwrites this default.
     */
    private int maxDepth = 10;
        
    private File directory;
    
    private final List<FileInput> fileInputs = new ArrayList<>();
    
    
    public DirectoryInput(String directoryName, CSVFileInput.Format format, String delimiter, FileCompression compression,
    							List<String> header, boolean skipHeader, String regex, int maxDepth, String filePattern) {
        this.maxDepth = maxDepth;
    	// A relative name is resolved against the process's working directory.
    	directory = new File(directoryName);
    	
    	Preconditions.checkArgument(directory.exists(), directoryName+" does not exist.");
        Preconditions.checkArgument(directory.isDirectory(), directoryName+" is not a directory.");

        FileSystem defaultFileSystem = FileSystems.getDefault();
        // The glob is matched against the bare file name only, so "*.csv" matches "x.csv" at any
        // depth.
        PathMatcher matcher = defaultFileSystem.getPathMatcher("glob:" + filePattern);
        
        Set<Class> inputTypes = new HashSet<>();
        
        // The same name filter is applied to subdirectories, so a directory whose name does not
        // match the glob is never entered.
        Collection<File> allFilesInDir = getAllFilesRecursively(directory, maxDepth, matcher);

        Iterator<File> fileIterator = allFilesInDir.iterator();
         while(fileIterator.hasNext()) {
        	File file = fileIterator.next();
        	
			// Passed as a file URI, so names with spaces or other characters a URI quotes are read too.
			FileInput fileInput = com.datastax.dsegraphloader.api.File.file(file.getAbsoluteFile().toURI().toString());

			// The builder and fileInput refer to the same object, so the options set below apply
			// to the element added to fileInputs.
			com.datastax.dsegraphloader.api.File.FileInputBuilder builder =  (com.datastax.dsegraphloader.api.File.FileInputBuilder) fileInput;

			if(header!=null && !header.isEmpty()) {
				builder.header(header);
			}
			
			if(format != null) {
				builder.format(format);
			}
			
			if(delimiter!=null) {
				builder.delimiter(delimiter);   
			}
			
			if(compression != null) {
				builder.compression(compression);  
			}
			if(regex!=null) {
				builder.regex(regex);
			}
			
			if(skipHeader) {
				builder.skipHeader();
			}
			
			fileInputs.add(fileInput);
			// The set of types is kept only to check, after the loop, that every file yields the
			// same type.
			inputTypes.add(fileInput.getInputType());
			
		}
        
   
        // If no file matches, the set is empty and the constructor fails with "is empty".
        Preconditions.checkArgument(inputTypes.size()>0, directoryName+" is empty.");  
        Preconditions.checkArgument(inputTypes.size()==1, directoryName+" has more than 1 input type.");
          
    }
    
    private Collection<File> getAllFilesRecursively(File directory, int depth, PathMatcher matcher) {
    	// The top directory is entered with depth equal to maxDepth, and each level down subtracts
    	// one. With maxDepth 1, a matching subdirectory is called with depth 0 and throws instead
    	// of being skipped.
    	Preconditions.checkArgument(depth>0, "Maximum directory depth ("+ maxDepth + ") exceeded.");
    	Collection<File> allFiles = new ArrayList<>();
    	// listFiles does not guarantee any order, so which file becomes first, and the order of
    	// the loaders, can vary by platform.
    	for (File f : directory.listFiles(filterFiles(matcher))) {
    	    if (f.isDirectory()) 
    	        allFiles.addAll(getAllFilesRecursively(f, depth - 1, matcher));
    	    if (f.isFile())
    	        allFiles.add(f);
    	}
    	return allFiles;
    }
    
    
    private FilenameFilter filterFiles(PathMatcher matcher) {
    	   return (File dir, String name) -> {
    		   Path path = new File(name).toPath();   		   
    	       // Names starting with "." are always excluded, whatever the glob.
    	       return !path.toString().startsWith(".") && matcher.matches(path);
    	   };
    }
  

    @Override
    public Class getInputType() {
    	// Using the first element is enough because the constructor checked that every element has
    	// the same type; the constructor also ensures the list is never empty.
    	return fileInputs.get(0).getInputType();
    }
    
    @Override
    public Function getDataTransformer() {
    	return fileInputs.get(0).getDataTransformer();
    }

    @Override
    public List<? extends Runnable> getDataLoaders(BlockingQueue queue, DataInput.InputFailure failureReporter, long maxNoElements) {  	 	
    	// Each file's loaders are appended to one accumulator in turn. The stream is sequential,
    	// so the mutable accumulator ends up holding every loader, in file order.
    	return fileInputs.stream()
    			.map( f-> f.getDataLoaders(queue, failureReporter, maxNoElements) )   			
    			.reduce(new ArrayList<>(), (acc, loaders) -> {acc.addAll(loaders);return acc;});	
    }

	@Override
	public DataInput filter(Predicate filter) {
		throw new NotImplementedException("This should never be reached.");
	}

	@Override
	public DataInput map(Function map) {
		throw new NotImplementedException("This should never be reached.");
	}

	@Override
	public DataInput flatMap(Function flatMap) {
		throw new NotImplementedException("This should never be reached.");
	}

	@Override
	public URI getUri() {
		try {
			// Built from the absolute path alone, without a "file" scheme; characters such as spaces
			// are quoted.
			return new URI(null, null, directory.getAbsolutePath(), null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}	
	}
}
