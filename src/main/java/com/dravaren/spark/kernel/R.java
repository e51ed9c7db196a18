package com.dravaren.spark.kernel;

public final class R
{
    public static final class string
    {
        public static final int low_memory_warning = 2131034173;
        public static final int app_name = 2131034174;
    }
}
