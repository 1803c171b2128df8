package com.brasavo.smarty.unity.alpha;

public final class R {

   // no instances
   private R(){

   }

   public static final class drawable{
       // disable instances

       private drawable(){

       }

       public static final int alpha_notify_icon = 2131230889;

   }
   public static final class string{

       private string(){

       }

       public static final int app_name = 2131951717;
   }
}
