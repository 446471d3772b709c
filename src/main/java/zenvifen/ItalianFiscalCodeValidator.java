package zenvifen;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;
import java.util.Locale;

public class ItalianFiscalCodeValidator {
    
    /**
     * True when the birth date encoded in the code gives an age of at least 18 today. Invalid
     * input returns false rather than throwing.
     */
    public boolean isOfAge(String fiscalCode) {
        if (fiscalCode == null) return false;
        // Convert to uppercase, then keep only letters and digits
        fiscalCode = fiscalCode.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");        
        // Basic Length check (Standard Italian Fiscal Code is 16 chars)
        if (fiscalCode.length() != 16) return false;

        try {
            // 1. Extract Date Components
            // Positions 6-7: Year (YY)
            // Position 8: Month (Letter A-T)
            // Positions 9-10: Day (01-31 for M, +40 for F)
            String yearStr = fiscalCode.substring(6, 8);
            String monthStr = fiscalCode.substring(8, 9);
            String dayStr = fiscalCode.substring(9, 11);
            int year = Integer.parseInt(yearStr);
            int day = Integer.parseInt(dayStr);
            // 2. Map Month Letter to Number
            String months = "ABCDEHLMPRST";
            // Month letters follow the order of the months string, so 'A' gives 1 and 'T' gives
            // 12. An unknown letter gives an index of -1, which becomes 0.
            int month = months.indexOf(monthStr) + 1;
            if (month == 0) return false; // Invalid month letter
            // 3. Handle the "40" offset for females
            if (day > 40) {
                // A day of 45 becomes 5. Days from 1 to 40 are left unchanged.
                day -= 40;
            }
            // 4. Resolve 2-digit year to absolute year
            LocalDate birthDate = getBirthDate(year, month, day);
            
            if (birthDate == null) return false;
            // 5. Calculate Age
            return Period.between(birthDate, LocalDate.now()).getYears() >= 18;
        } catch (NumberFormatException | DateTimeException e) {
            return false;
        }
    }
    /**
     * Maps a two-digit year to the most recent year not after the current year. In 2025, 30 gives
     * 1930 and 05 gives 2005.
     */
    private LocalDate getBirthDate(int year, int month, int day) {
        int currentYear = LocalDate.now().getYear();
        // Start from the current century
        int century = (currentYear / 100) * 100;
        int absoluteYear = century + year;
        // If the calculated year is in the future, it belongs to the previous century
        if (absoluteYear > currentYear) {
            absoluteYear -= 100;
        }
        return LocalDate.of(absoluteYear, month, day);
    }
}
