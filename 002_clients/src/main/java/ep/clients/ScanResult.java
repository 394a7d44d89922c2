/*
 * Mutable holder for a scan's outcome: a base file name, a file extension and a number, which
 * ScanTask fills with the page count.
 */
package ep.clients;

public class ScanResult
    {
        private String m_filename;
        private String m_fileext;
        /**
         * Set by ScanTask from the scanner's page count.
         */
        private int m_num;

        public ScanResult(String _filename,String _fileext,int _num)
        {
        	m_filename=_filename;
        	m_fileext=_fileext;
            m_num=_num;
        }
        
        public String getFileext() 
        {
			return m_fileext;
		}

		public void setFileext(String fileext) 
		{
			this.m_fileext = fileext;
		}

		public String getFilename() 
        {
            return m_filename;
        }

        public void setFilename(String _name) 
        {
            this.m_filename = _name;
        }

        public int getNum() 
        {
            return m_num;
        }

        public void setNum(int _num) 
        {
            this.m_num = _num;
        }
    }
