/*
 * Applies an RC4-style stream cipher. A 256-entry permutation is shuffled using key characters,
 * then a generated keystream is XORed with each input byte. The two methods have identical bodies,
 * so running either on the output with the same key restores the input.
 */
package cn.hi8.api;

public class RC4 {

	
	public static byte[] RC4_EncryptionBuffer(byte[] buffer_in,String password_key){
		int i,j;
		int k;
		
		char temp,tempkey;
		int keylen;
		keylen=password_key.toCharArray().length;
		
		int orgKeylen=keylen;
		
		// Only indexes 0 to 255 are used. Sbox2 holds the key character mixed in at each position
		// of the shuffle.
		char[] Sbox = new char[2000];
		char[] Sbox2 = new char[2000];
		
		String SecuredKey="DEFAULT_RC4_KEY";
		char OurUnSecuredKey[]=SecuredKey.toCharArray();
		int OurKeyLen=OurUnSecuredKey.length;
		

		for(i=0;i<=255;i++)
		{
			Sbox[i]=(char)i;
		}

		  
		j=0;
		// A non-empty password_key drives the schedule, and an empty one falls back to the
		// built-in key.
		if(keylen>0)
		{
		
			k=0;

			for(i=0;i<=255;i++)
			{
				if(k==keylen)
					k=0;
			
				if(orgKeylen> (k+1) )
				{
					Sbox2[i]=password_key.charAt(k);
					k++;
				}
			}
		}
		else
		{
		
			k=0;//关键
			for(i=0;i<=255;i++)
			{
				if(k==OurKeyLen)
					k=0;
			
				Sbox2[i]=OurUnSecuredKey[k];
				k++;
			}
		}

	
		j=0;
		for(i=0;i<=255;i++)
		{
			// The chars added here can exceed 255, so the modulo keeps j a valid index into the
			// permutation.
			j=(j+(Sbox[i])+ Sbox2[i])% 256;
			temp=Sbox[i];
			Sbox[i]=Sbox[j];
			Sbox[j]=temp;
		}

		i=j=0;
  
		byte buffer_out[] = new byte[buffer_in.length];
  
		for(int a=0;a<buffer_in.length;a++)
		{
			i=(i+1)%256;
			j=(j+Sbox[i])%256;
			temp=Sbox[i];		//交换值
			Sbox[i]=Sbox[j];	//交换值
			Sbox[j]=temp;		//交换值
			
			// Each output byte is the input byte XOR Sbox at (Sbox[i] + Sbox[j]) mod 256, and the
			// input array is left unchanged.
			int s =(Sbox[i] + Sbox[j]) %256;
			tempkey = Sbox[s];
			buffer_out[a]=(byte)(buffer_in[a]^tempkey);
  		
		}
  
		return  buffer_out;
	}

	public static byte[] RC4_DecryptionBuffer(byte[] buffer_in,String password_key)
	{
 
		int i,j;
		int k;
		
		char temp,tempkey;
		int keylen;
		keylen=password_key.toCharArray().length;

		
		int orgKeylen=keylen;
  	
		char[] Sbox = new char[2000];
		char[] Sbox2 =  new char[2000];
		
		String SecuredKey="DEFAULT_RC4_KEY";
		char OurUnSecuredKey[]=SecuredKey.toCharArray();
		int OurKeyLen=OurUnSecuredKey.length;

		for(i=0;i<=255;i++)
		{
			Sbox[i]=(char)i;
		}

		j=0;
		if(keylen>0)
		{
		
			k=0;

			for(i=0;i<=255;i++)
			{
				if(k==keylen)
					k=0;
			
				if(orgKeylen> (k+1) )
				{
					Sbox2[i]=password_key.charAt(k);
					k++;
				}
			}
		}
		else
		{
		
		
			k=0;
			for(i=0;i<=255;i++)
			{
				if(k==OurKeyLen)
					k=0;
			
				Sbox2[i]=OurUnSecuredKey[k];
				k++;
	    		}
		}

     
		j=0;
		for(i=0;i<=255;i++)
		{
			j=(j+(Sbox[i])+ Sbox2[i])% 256;
			temp=Sbox[i];
			Sbox[i]=Sbox[j];
			Sbox[j]=temp;
		}

		i=j=0;
		byte buffer_out[] = new byte[buffer_in.length];
		for(int a=0;a<buffer_in.length;a++)
		{
			i=(i+1)%256;
			j=(j+Sbox[i])%256;
			temp=Sbox[i];
			Sbox[i]=Sbox[j];
			Sbox[j]=temp;
			
			int s =(Sbox[i] + Sbox[j]) %256;
			tempkey = Sbox[s];
			buffer_out[a]=(byte)(buffer_in[a]^tempkey);
		}
       
		return buffer_out;
	}

}
