package legacy.bd.cgh.model;

public enum Gender {
    Male, Female;

    /** Copies of the chromosome in a normal genome: X and Y by gender, 2 for any other. */
    public int chromosomeCopies(String chromName) {
        if (chromName.equalsIgnoreCase("chrX")) {
            return this == Male ? 1 : 2;
        }
        if (chromName.equalsIgnoreCase("chrY")) {
            return this == Male ? 1 : 0;
        }
        return 2;
    }
}
