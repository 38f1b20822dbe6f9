package com.dalteno.widgetmetal02;

class HelperLibrary
{
    /*A simple null and empty string validation.*/
    boolean validString(String string)
    {
        // Returns false for null, empty or whitespace-only text. Null lands in the catch because
        // isEmpty throws on it.
        try
        {
            if(string.isEmpty())
            {
                throw new Exception();
            }


            // split drops trailing empty strings, so text made only of newlines yields zero lines.
            String[] lines = string.split("\n");

            /*If the parsed string contains no lines or the length is zero.*/
            if(lines.length == 0)
            {
                throw new Exception();
            }

            boolean allEmpty = true;

            for(String line: lines)
            {
                if(!line.trim().isEmpty())
                {
                    allEmpty = false;
                    break;
                }
            }

            /*If all the content is empty space.*/
            if(allEmpty)
            {
                throw new Exception();
            }

            return true;
        }
        catch (Exception e)
        {
            return false;
        }


    }

}
