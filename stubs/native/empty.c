/* Empty source for the stand-in native libraries libjhdf.so and libjhdf5.so: the HDF5 reading is done
 * in Java (stubs/ncsa/hdf), these only satisfy System.loadLibrary("jhdf") and ("jhdf5"). */
